/*
 * Builds fixed String arrays that advice parameters receive as constants. ForPrefixedValue turns a
 * prefix and a map of class names to member names into an array, and ForSimpleValue copies the
 * values it is given in order. Each constructor builds its array-creation bytecode once, and each
 * resolve returns that same manipulation whatever type or method is instrumented, so every advised
 * site gets identical contents.
 */
package harness.callgraph.instrumentation.advice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDefinition;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.bytecode.StackManipulation;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.implementation.bytecode.collection.ArrayFactory;
import net.bytebuddy.implementation.bytecode.constant.TextConstant;

/**
 * An annotation for a base name filter.
 */
@Documented
@java.lang.annotation.Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface FilterArguments {

    /**
     * An offset mapping for the base name filter.
     */
    class ForPrefixedValue implements Advice.OffsetMapping {

        /**
         * The stack manipulation to apply.
         */
        private final StackManipulation manipulation;

        /**
         * Creates a new offset mapping for the base name filter.
         *
         * @param prefix    The test prefix.
         * @param selection The selection of classes and methods.
         */
        public ForPrefixedValue(String prefix, Map<String, Set<String>> selection) {
            List<StackManipulation> tests = new ArrayList<>();
            // With an empty selection the array is just "$^", preceded by the prefix when the
            // prefix is not empty.
            if (selection.isEmpty()) {
                if (!prefix.isEmpty()) {
                    tests.add(new TextConstant(prefix));
                }
                tests.add(new TextConstant("$^"));
            }
            for (Map.Entry<String, Set<String>> entry : selection.entrySet()) {
                // A "*" member takes the whole class: only the key is added and the other members
                // of that set are ignored. With prefix "-t", {"a.B": {"*"}} gives ["-t", "a.B"].
                if (entry.getValue().contains("*")) {
                    // The prefix is a separate element placed before every entry, never joined to
                    // it.
                    if (!prefix.isEmpty()) {
                        tests.add(new TextConstant(prefix));
                    }
                    tests.add(new TextConstant(entry.getKey()));
                } else {
                    // Each member becomes "key.member" in the set's iteration order. With prefix
                    // "-t", {"a.B": {"x", "y"}} gives ["-t", "a.B.x", "-t", "a.B.y"].
                    for (String value : entry.getValue()) {
                        if (!prefix.isEmpty()) {
                            tests.add(new TextConstant(prefix));
                        }
                        tests.add(new TextConstant(entry.getKey() + "." + value));
                    }
                }
            }
            // The array length equals tests.size(), and elements keep the order in which they were
            // added.
            manipulation = ArrayFactory.forType(TypeDefinition.Sort.describe(String.class)).withValues(tests);
        }

        @Override
        public Target resolve(TypeDescription instrumentedType,
                              MethodDescription instrumentedMethod,
                              Assigner assigner,
                              Advice.ArgumentHandler argumentHandler,
                              Sort sort) {
            // The arguments are unused, so the array does not depend on where the advice is
            // applied.
            return new Target.ForStackManipulation(manipulation);
        }
    }

    /**
     * An offset mapping for the simple name filter.
     */
    class ForSimpleValue implements Advice.OffsetMapping {

        /**
         * The stack manipulation to apply.
         */
        private final StackManipulation manipulation;

        /**
         * Creates a new offset mapping for the simple name filter.
         *
         * @param values The values to write.
         */
        public ForSimpleValue(String... values) {
            List<StackManipulation> manipulations = new ArrayList<>(values.length);
            for (String value : values) {
                manipulations.add(new TextConstant(value));
            }
            // Elements keep the order of values, and no values yields an empty array.
            manipulation = ArrayFactory.forType(TypeDefinition.Sort.describe(String.class)).withValues(manipulations);
        }

        @Override
        public Target resolve(TypeDescription instrumentedType,
                              MethodDescription instrumentedMethod,
                              Assigner assigner,
                              Advice.ArgumentHandler argumentHandler,
                              Sort sort) {
            return new Target.ForStackManipulation(manipulation);
        }
    }
}
