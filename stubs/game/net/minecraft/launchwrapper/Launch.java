/*
 * STAND-IN for the game client (Minecraft is a host program and is not rebuilt). Packed as
 * minecraft.jar by stubs/make-data.sh: prints how it was started, stays alive about 15 seconds
 * and exits 0.
 */
package net.minecraft.launchwrapper;

import java.lang.management.ManagementFactory;

public class Launch {
    public static void main(String[] args) throws Exception {
        System.out.println("Game stand-in started");
        System.out.println("JVM arguments: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
        System.out.println("Classpath: " + System.getProperty("java.class.path"));
        System.out.println("Game arguments: " + String.join(" ", args));
        Thread.sleep(Long.getLong("game.seconds", 15) * 1000);
        System.out.println("Game stand-in exits");
    }
}
