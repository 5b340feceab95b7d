package harness.callgraph.instrumentation.advice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.StringJoiner;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;

/**
 * An annotation that provides a simplified signature of the instrumented method.
 */
@Documented
@java.lang.annotation.Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface SimplifiedSignature {

    /**
     * Computes the simplified signature of the instrumented method.
     */
    class SimplifiedSignatureOffsetMapping {

        /**
         * Returns the simplified signature of a method: the simple names of its erased parameter types,
         * comma-separated, in parentheses, e.g. {@code (int,List)} for {@code m(int, java.util.List<String>)}.
         *
         * @param method The method to describe.
         * @return The simplified signature, {@code ()} for a method without parameters.
         */
        public static String simplifiedSignature(MethodDescription method) {
            StringJoiner signature = new StringJoiner(",", "(", ")");
            for (TypeDescription type : method.getParameters().asTypeList().asErasures()) {
                signature.add(type.getSimpleName());
            }
            return signature.toString();
        }
    }
}
