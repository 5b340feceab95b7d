package harness.callgraph.instrumentation.advice;

import net.bytebuddy.asm.Advice;

/**
 * An advice that skips any method invocation.
 */
public class FilterAdvice {

    /**
     * A method that produces a {@code true} boolean value.
     *
     * @return {@code true}.
     */
    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
    public static boolean enter() {
        // Returning true, a non-default value, makes the advice skip the original method body on
        // every call.
        return true;
    }
}
