package harness.callgraph.example;

import static net.bytebuddy.matcher.ElementMatchers.named;

import harness.callgraph.graph.StackNode;
import harness.callgraph.instrumentation.advice.FilterAdvice;
import harness.callgraph.instrumentation.advice.FilterArguments;
import harness.callgraph.instrumentation.advice.MainExtensionAdvice;
import harness.callgraph.instrumentation.advice.MethodStackNode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;

/**
 * Does the part of the agent that would use this library: applies each advice to {@link Sample} with Byte Buddy,
 * loads the result child-first and calls it.
 */
public class Example {

    /**
     * Instruments and runs the sample.
     *
     * @param args Not used.
     * @throws Exception If the sample cannot be instrumented or called.
     */
    public static void main(String[] args) throws Exception {
        Map<String, Set<String>> selection = new LinkedHashMap<>();
        selection.put("sample.FirstTest", new LinkedHashSet<>(List.of("one", "two")));
        selection.put("sample.SecondTest", Set.of("*"));
        ConcurrentMap<String, String> sources = new ConcurrentHashMap<>();
        Class<?> sample = new ByteBuddy().redefine(Sample.class)
                .visit(Advice.withCustomMapping()
                        .bind(FilterArguments.class, new FilterArguments.ForPrefixedValue("--select", selection))
                        .to(MainExtensionAdvice.class).on(named("main")))
                .visit(Advice.to(FilterAdvice.class).on(named("answer")))
                .visit(Advice.withCustomMapping()
                        .bind(new MethodStackNode.Factory(sources))
                        .bind(FilterArguments.class, new FilterArguments.ForSimpleValue("alpha", "beta"))
                        .to(NodeAdvice.class).on(named("size")))
                .visit(new MethodStackNode.Extractor(sources))
                .make()
                .load(Example.class.getClassLoader(), ClassLoadingStrategy.Default.CHILD_FIRST)
                .getLoaded();
        sample.getMethod("main", String[].class).invoke(null, (Object) new String[]{"first", "second"});
        System.out.println("answer() returned " + sample.getMethod("answer").invoke(null));
        sample.getMethod("size", List.class).invoke(null, List.of("x"));
    }

    /**
     * The sample class that the example instruments.
     */
    public static class Sample {

        /**
         * Prints the arguments it receives.
         *
         * @param args The arguments.
         */
        public static void main(String[] args) {
            System.out.println("main received " + Arrays.toString(args));
        }

        /**
         * Prints and returns a number.
         *
         * @return The number.
         */
        public static int answer() {
            System.out.println("answer() ran its body");
            return 42;
        }

        /**
         * Returns the size of a list.
         *
         * @param values The list.
         * @return Its size.
         */
        public static int size(List<String> values) {
            return values.size();
        }
    }

    /**
     * An advice that prints the node of the method it instruments, read back, and a fixed list of values.
     */
    public static class NodeAdvice {

        /**
         * Prints the method node, its parts, the test class node and the values.
         *
         * @param node      The node of the instrumented method.
         * @param testClass The node of the instrumented class as a test class.
         * @param values    The fixed values.
         */
        @Advice.OnMethodEnter
        public static void enter(@MethodStackNode(capture = MethodStackNode.Capture.METHOD) String node,
                                 @MethodStackNode(capture = MethodStackNode.Capture.TEST_ALL) String testClass,
                                 @FilterArguments String[] values) {
            System.out.println("node " + node
                    + ": package " + StackNode.getPackageName(node)
                    + ", class " + StackNode.getClassName(node)
                    + ", method " + StackNode.getMethodName(node)
                    + ", signature " + StackNode.getSignature(node)
                    + ", test " + StackNode.isTest(node));
            System.out.println("test class node " + testClass + ": test " + StackNode.isTest(testClass)
                    + ", method " + StackNode.getMethodName(testClass));
            System.out.println("values " + Arrays.toString(values));
        }
    }
}
