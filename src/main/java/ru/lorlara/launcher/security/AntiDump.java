/*
 * Groups static helpers aimed at keeping secrets out of readable memory. enable runs three setup
 * steps at most once per successful run, protect queues strings that clearSensitiveData later
 * zeroes in place through reflection, and a pair of XOR routines mask and restore byte arrays. The
 * enabled flag and the protected list are static, so all callers share them. The flag is set only
 * after all three setup steps return, so a step that throws leaves it false and a later enable
 * call runs the steps again.
 */
package ru.lorlara.launcher.security;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.lorlara.launcher.utils.LogHelper;

/**
 * Защита от извлечения пароля через дамп памяти
 */
public class AntiDump {

    private static boolean enabled = false;
    /**
     * Holds the caller's own String references, not copies, so zeroing them changes those very
     * objects; the same string may be added twice.
     */
    private static final List<String> protectedStrings = new ArrayList<>();

    /**
     * Включить защиту
     */
    public static void enable() {
        if (enabled) return;

        try {
            clearStringPool();
            protectFromReflection();
            monitorClassLoaders();
            enabled = true;
            LogHelper.info("AntiDump protection enabled");
        } catch (Exception e) {
            LogHelper.warning("Could not enable AntiDump: " + e.getMessage());
        }
    }

    /**
     * Добавить строку в список защищённых
     */
    public static void protect(String sensitive) {
        if (sensitive != null) {
            protectedStrings.add(sensitive);
        }
    }

    /**
     * Очищать чувствительные данные из памяти
     */
    public static void clearSensitiveData() {
        // A failure on one string is swallowed so the rest are still zeroed, and the list is
        // emptied whether or not each clear worked.
        for (String str : protectedStrings) {
            try {
                clearString(str);
            } catch (Exception ignored) {}
        }
        protectedStrings.clear();

        System.gc();
        System.runFinalization();
    }

    /**
     * Очистить конкретную строку из памяти
     */
    private static void clearString(String str) throws Exception {
        if (str == null) return;

        // Reads String's private backing array, which is char[] or byte[] depending on the
        // runtime, so both cases are filled with zeros; if the runtime refuses access, the
        // exception reaches clearSensitiveData, which ignores it.
        Field valueField = String.class.getDeclaredField("value");
        valueField.setAccessible(true);

        Object value = valueField.get(str);
        if (value instanceof char[]) {
            char[] chars = (char[]) value;
            Arrays.fill(chars, '\0');
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Очистить String Pool (интернированные строки)
     */
    private static void clearStringPool() {
        // Interns 10000 distinct strings built from the clock and a random number, then asks for a
        // collection; nothing already in the pool is targeted directly.
        for (int i = 0; i < 10000; i++) {
            String garbage = "garbage" + System.nanoTime() + Math.random();
            garbage.intern();
        }
        System.gc();
    }

    /**
     * Установка SecurityManager, запрещающего его замену посторонним кодом
     */
    private static void protectFromReflection() {
        try {
            // Проверяем только явный вызов setSecurityManager из кода не в нашем пакете
            if (System.getSecurityManager() != null) {
                LogHelper.info("SecurityManager already set, skipping");
                return;
            }

            // Any exception from installing, such as a runtime that does not allow a manager to be
            // set, is caught below and only logged, so enable still goes on.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                    // Permissions with no name, and every name other than setSecurityManager,
                    // return at once and so are granted.
                    String name = perm.getName();
                    if (name == null) return;

                    // Блокируем ТОЛЬКО явный вызов setSecurityManager из посторонних классов
                    if (name.equals("setSecurityManager")) {
                        // Проверяем стек вызовов - если вызывающий код из лаунчера, разрешаем
                        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                        // Only the setSecurityManager permission is checked. It is allowed when
                        // any frame on the stack, other than this manager's own, has a class name
                        // starting with the launcher package.
                        for (StackTraceElement el : stack) {
                            String cn = el.getClassName();
                            if (cn.startsWith("ru.lorlara.launcher") && !cn.equals(getClass().getName())) {
                                return; // свой код — разрешено
                            }
                        }
                        throw new SecurityException("Cannot change SecurityManager");
                    }
                    // Остальные разрешения пропускаем без проверок
                }

                // Empty overrides grant all package access and all thread and thread-group
                // changes.
                @Override
                public void checkPackageAccess(String pkg) { }

                @Override
                public void checkAccess(Thread t) { }

                @Override
                public void checkAccess(ThreadGroup g) { }
            });

            LogHelper.info("SecurityManager installed (safe mode)");
        } catch (Exception e) {
            LogHelper.warning("Could not set SecurityManager: " + e.getMessage());
        }
    }

    /**
     * Мониторинг ClassLoader'ов на подозрительную активность
     */
    private static void monitorClassLoaders() {
        // Every 5 seconds walks each live thread's context class loader up through its parents and
        // logs loaders whose class name contains one of four substrings; it only logs, and a
        // loader shared by several threads is reported once per thread on each pass.
        Thread monitor = new Thread(() -> {
            ClassLoader systemLoader = ClassLoader.getSystemClassLoader();

            while (true) {
                try {
                    Thread.sleep(5000);

                    // Проверяем цепочки ClassLoader'ов всех потоков
                    for (Thread thread : Thread.getAllStackTraces().keySet()) {
                        ClassLoader current = thread.getContextClassLoader();
                        while (current != null) {
                            String loaderName = current.getClass().getName();

                            // Подозрительные ClassLoader'ы
                            if (loaderName.contains("inject") ||
                                    loaderName.contains("hook") ||
                                    loaderName.contains("agent") ||
                                    loaderName.contains("instrument")) {

                                LogHelper.warning("Suspicious ClassLoader detected: " + loaderName);
                            }

                            current = current.getParent();
                        }
                    }
                } catch (InterruptedException e) {
                    // Interrupt is the only way out of the loop; other errors are ignored and the
                    // next pass runs after the next sleep.
                    break;
                } catch (Exception ignored) {}
            }
        }, "ClassLoaderMonitor");

        // Daemon, so this endless thread does not keep the JVM running.
        monitor.setDaemon(true);
        monitor.start();
    }

    /**
     * Проверить что код вызван из доверенного источника
     */
    public static boolean isCallerTrusted() {
        // Every frame must come from java., javax., sun. or the launcher package; the first other
        // frame returns false, so a frame from org.foo.Bar or jdk.internal.X anywhere in the stack
        // gives false.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

        for (StackTraceElement element : stack) {
            String className = element.getClassName();

            // Разрешённые пакеты
            if (className.startsWith("java.") ||
                    className.startsWith("javax.") ||
                    className.startsWith("sun.") ||
                    className.startsWith("ru.lorlara.launcher")) {
                continue;
            }

            // Любой другой пакет в стеке - подозрительно
            return false;
        }

        return true;
    }

    /**
     * XOR обфускация в памяти
     */
    public static byte[] obfuscateInMemory(byte[] data) {
        if (data == null) return null;

        byte[] result = new byte[data.length];
        // The mask key is the current nanoTime value, and only the masked array is returned.
        long key = System.nanoTime();

        for (int i = 0; i < data.length; i++) {
            // Byte i is XORed with the low byte of the key shifted right by i mod 8 bits and with
            // the low byte of i*17; for i = 1 that is (key>>1) and 17.
            result[i] = (byte) (data[i] ^ (key >> (i % 8)) ^ (i * 17));
        }

        // Очищаем оригинал
        Arrays.fill(data, (byte) 0);

        return result;
    }

    /**
     * Деобфускация
     */
    public static byte[] deobfuscateInMemory(byte[] data, long key) {
        if (data == null) return null;

        byte[] result = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            // XOR undoes itself, so the same formula with the same key restores what the masking
            // step produced.
            result[i] = (byte) (data[i] ^ (key >> (i % 8)) ^ (i * 17));
        }

        return result;
    }
}
