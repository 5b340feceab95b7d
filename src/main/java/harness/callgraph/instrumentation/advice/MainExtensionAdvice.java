package harness.callgraph.instrumentation.advice;

import java.util.Arrays;

import net.bytebuddy.asm.Advice;

/**
 * An advice that extends the main method's arguments by a provided array.
 */
public class MainExtensionAdvice {

    /**
     * A method that extends the main method's arguments by a provided array.
     *
     * @param args   The main method's arguments.
     * @param filter An array of arguments to add.
     */
    @Advice.OnMethodEnter
    public static void enter(@Advice.Argument(value = 0, readOnly = false) String[] args,
                             @FilterArguments String[] filter) {
        // Original arguments come first and filter entries after: 2 arguments and 3 filter values
        // give 5.
        String[] augmented = new String[args.length + filter.length];
        System.arraycopy(args, 0, augmented, 0, args.length);
        System.arraycopy(filter, 0, augmented, args.length, filter.length);
        // readOnly = false makes this assignment replace the argument that the main method sees.
        args = augmented;
        if (Boolean.parseBoolean(System.getenv("HARNESS_MAIN_EXTENSION_LOG"))) {
            // The exception is only printed, never thrown, to show the calling stack. An unset
            // variable parses as false.
            new RuntimeException("Extended main method with "
                    + augmented.length
                    + " arguments: "
                    + Arrays.toString(args)).printStackTrace();
        }
    }
}
