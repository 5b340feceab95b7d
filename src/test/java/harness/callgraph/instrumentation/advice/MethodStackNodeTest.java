/*
 * Instruments every method and constructor of NodeSample with an advice that stores three
 * MethodStackNode captures in AdviceTest.recorded. Each test then calls the instrumented code and
 * decodes the stored nodes with StackNode. The captures are the plain method node, the single-test
 * node and the all-tests node. The Extractor and the Factory share one map, created fresh before
 * each test. The tests check package, class, method name, signature and test flag. They also check
 * how lambda and constructor names come out and how crop shortens generated class names.
 */
package harness.callgraph.instrumentation.advice;

import static harness.callgraph.instrumentation.advice.AdviceTest.call;
import static harness.callgraph.instrumentation.advice.AdviceTest.recorded;
import static net.bytebuddy.matcher.ElementMatchers.isConstructor;
import static net.bytebuddy.matcher.ElementMatchers.isMethod;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.callgraph.graph.StackNode;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.bytebuddy.asm.Advice;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the nodes that {@link MethodStackNode} hands an advice.
 */
public class MethodStackNodeTest {

    /**
     * The sample, instrumented so that each call records its method, test method and test class nodes.
     */
    private Class<?> type;

    /**
     * An advice that records the three captures of the instrumented method.
     */
    public static class Nodes {

        /**
         * The array order, method then single then all, is what the tests read as indices 0, 1 and
         * 2.
         */
        @Advice.OnMethodEnter
        public static void enter(@MethodStackNode(capture = MethodStackNode.Capture.METHOD) String method,
                                 @MethodStackNode(capture = MethodStackNode.Capture.TEST_SINGLE) String single,
                                 @MethodStackNode(capture = MethodStackNode.Capture.TEST_ALL) String all) {
            AdviceTest.recorded = new String[]{method, single, all};
        }
    }

    @BeforeEach
    void instrument() {
        // A new map per test, handed to both the Extractor and the Factory, so both work from the
        // same entries.
        ConcurrentMap<String, String> sources = new ConcurrentHashMap<>();
        // The matcher includes constructors, which the constructor case below relies on.
        type = AdviceTest.instrument(NodeSample.class, new MethodStackNode.Extractor(sources),
                Advice.withCustomMapping().bind(new MethodStackNode.Factory(sources))
                        .to(Nodes.class).on(isMethod().or(isConstructor())));
    }

    @Test
    void adviceReceivesTheNodeOfTheInstrumentedMethod() throws Exception {
        call(type, "count", 1);
        String node = recorded[0];
        assertEquals("harness.callgraph.instrumentation.advice", StackNode.getPackageName(node));
        // NodeSample is declared in this file, so the class part comes out as the source file's
        // name, MethodStackNodeTest, not NodeSample.
        assertEquals("MethodStackNodeTest", StackNode.getClassName(node));
        assertEquals("count", StackNode.getMethodName(node));
        assertEquals("(int)", StackNode.getSignature(node));
        assertFalse(StackNode.isTest(node));
    }

    @Test
    void testCapturesGiveTestMethodAndTestClassNodes() throws Exception {
        call(type, "count", 1);
        // TEST_SINGLE keeps the method name, while TEST_ALL yields a test node without one.
        assertTrue(StackNode.isTest(recorded[1]));
        assertEquals("count", StackNode.getMethodName(recorded[1]));
        assertTrue(StackNode.isTest(recorded[2]));
        assertNull(StackNode.getMethodName(recorded[2]));
    }

    @Test
    void methodNamesAreCutAtTheFirstDollarAndEmptyForConstructors() throws Exception {
        // The lambda body is a synthetic method of NodeSample that the advice also instruments; it
        // runs after run is entered, so recorded ends up holding the lambda's node, whose name is
        // cut at the first dollar.
        call(type, "run");
        assertEquals("lambda", StackNode.getMethodName(recorded[0]));
        var constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        constructor.newInstance();
        // A constructor's node has an empty method name.
        assertEquals("", StackNode.getMethodName(recorded[0]));
    }

    @Test
    void overloadsGetDifferentSignatures() throws Exception {
        // Matching by name and argument count picks the two-argument overload, whose signature
        // lists both simple parameter names.
        call(type, "count", 1, "b");
        assertEquals("(int,String)", StackNode.getSignature(recorded[0]));
    }

    @Test
    void cropCutsNestedAndGeneratedClassNames() {
        // Everything from the _Accessor_ or _Instantiator_ marker onward is dropped, including any
        // $ part after it.
        assertEquals("A", MethodStackNode.StackNodeValueMapping.crop("A_Accessor_B$C"));
        assertEquals("A", MethodStackNode.StackNodeValueMapping.crop("A_Instantiator_B"));
    }
}

/**
 * A sample whose source file name differs from its class name.
 */
class NodeSample {

    /**
     * The two overloads differ only in their parameters, so only the signature tells their nodes
     * apart.
     */
    static int count(int value) {
        return value;
    }

    static int count(int value, String other) {
        return value + other.length();
    }

    static void run() {
        Runnable body = () -> {
        };
        body.run();
    }
}
