/*
 * STAND-IN for authlib-injector (a sign-in service's agent, not rebuilt). Packed as
 * authlib-injector.jar by stubs/make-data.sh: a Java agent that prints the argument it got.
 */
public class AuthlibAgent {
    public static void premain(String argument) {
        System.out.println("authlib-injector stand-in, argument: " + argument);
    }
}
