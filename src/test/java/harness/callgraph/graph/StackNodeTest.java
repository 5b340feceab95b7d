/*
 * Checks that node strings built by the StackNode factory methods read back to the parts they were
 * built from. It also covers how null or empty segments come back, how domain hash codes group a
 * method node with its class node, and that the test flag survives encoding.
 */
package harness.callgraph.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Tests encoding and decoding of node strings.
 */
class StackNodeTest {

    @Test
    void classMethodAndResourceNodesReadBackToTheirParts() {
        // A class node carries only package and class, so method name, signature and file name
        // read back as null, and neither the test nor the resource flag is set.
        String type = StackNode.ofClass("a.b", "C", false);
        assertEquals("a.b", StackNode.getPackageName(type));
        assertEquals("C", StackNode.getClassName(type));
        assertNull(StackNode.getMethodName(type));
        assertNull(StackNode.getSignature(type));
        assertNull(StackNode.getFileName(type));
        assertFalse(StackNode.isTest(type) || StackNode.isResource(type));

        // The signature is stored and returned exactly as given, in the parenthesized,
        // comma-separated form of simple names.
        String method = StackNode.ofMethod("a.b", "C", "m", "(int,List)", false);
        assertEquals("a.b", StackNode.getPackageName(method));
        assertEquals("C", StackNode.getClassName(method));
        assertEquals("m", StackNode.getMethodName(method));
        assertEquals("(int,List)", StackNode.getSignature(method));
        assertFalse(StackNode.isTest(method) || StackNode.isResource(method));

        // A resource node carries only its file name, so every class-related part reads back as
        // null and only the resource flag is set.
        String resource = StackNode.ofResource("conf/app.properties");
        assertEquals("conf/app.properties", StackNode.getFileName(resource));
        assertNull(StackNode.getPackageName(resource));
        assertNull(StackNode.getClassName(resource));
        assertNull(StackNode.getSignature(resource));
        assertTrue(StackNode.isResource(resource));
        assertFalse(StackNode.isTest(resource));
    }

    @Test
    void emptySegmentsReadBackAsNullPackageAndEmptyMethodName() {
        // A null package reads back as null, while an empty method name reads back as an empty
        // string rather than null, so the two absent values stay distinct.
        String constructor = StackNode.ofMethod(null, "C", "", "()", false);
        assertNull(StackNode.getPackageName(constructor));
        assertEquals("C", StackNode.getClassName(constructor));
        assertEquals("", StackNode.getMethodName(constructor));
        assertEquals("()", StackNode.getSignature(constructor));
    }

    @Test
    void methodNodesShareTheirClassHashAndResourcesHaveOne() {
        String type = StackNode.ofClass("a.b", "C", false);
        String method = StackNode.ofMethod("a.b", "C", "m", "()", false);
        // A method node hashes like its class node only when the second argument is false; with
        // true the two hashes differ.
        assertEquals(StackNode.domainHashCode(type, false), StackNode.domainHashCode(method, false));
        assertNotEquals(StackNode.domainHashCode(type, true), StackNode.domainHashCode(method, true));
        String resource = StackNode.ofResource("app.properties");
        // For a resource node the flag makes no difference to the hash.
        assertEquals(StackNode.domainHashCode(resource, false), StackNode.domainHashCode(resource, true));
    }

    @Test
    void testClassAndTestMethodNodesAreTests() {
        // The last factory argument sets the test flag for both class nodes and method nodes.
        assertTrue(StackNode.isTest(StackNode.ofClass("a.b", "CTest", true)));
        assertTrue(StackNode.isTest(StackNode.ofMethod("a.b", "CTest", "m", "()", true)));
    }
}
