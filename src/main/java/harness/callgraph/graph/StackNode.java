package harness.callgraph.graph;

import java.util.Objects;

/**
 * A node of the call graph denoting a queried method or class or a resource.
 */
public class StackNode {

    /**
     * Separates the segments of a node string. No segment value may contain this character, or
     * every later segment shifts.
     */
    private static final char INTERMEDIATE = '#';

    private static final char METHOD = 'M';

    private static final char CLASS = 'C';

    private static final char RESOURCE = 'R';

    private static final char TEST = 'T';

    /**
     * Type letter of a test class node; like T, it makes isTest return true.
     */
    private static final char ALL = 'A';

    /**
     * Throws so the class cannot be instantiated, even reflectively.
     */
    private StackNode() {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a node for a class.
     *
     * @param packageName The package name.
     * @param className   The simple class name.
     * @param test        The class is a test.
     * @return A node for the class.
     */
    public static String ofClass(String packageName, String className, boolean test) {
        // Layout: letter, hash, extended hash, package, simple class name. A null package is
        // written as an empty segment and is read back as null.
        return "" + (test ? ALL : CLASS)
                + toDomainHashCode(packageName, className, null, null, null, false)
                + INTERMEDIATE
                + toDomainHashCode(packageName, className, null, null, null, true)
                + INTERMEDIATE
                + (packageName == null ? "" : packageName)
                + INTERMEDIATE
                + className;
    }

    /**
     * Creates a node for a method.
     *
     * @param packageName The package name.
     * @param className   The simple class name.
     * @param methodName  The method name.
     * @param signature   The method signature.
     * @param test        The method is a test.
     * @return A node for the method.
     */
    public static String ofMethod(String packageName,
                                  String className,
                                  String methodName,
                                  String signature,
                                  boolean test) {
        // Adds method name and signature as segments 4 and 5. The non-extended hash covers only
        // package and class, so it equals the hash of the class node with the same names.
        return "" + (test ? TEST : METHOD)
                + toDomainHashCode(packageName, className, null, methodName, signature, false)
                + INTERMEDIATE
                + toDomainHashCode(packageName, className, null, methodName, signature, true)
                + INTERMEDIATE
                + (packageName == null ? "" : packageName)
                + INTERMEDIATE
                + className
                + INTERMEDIATE
                + methodName
                + INTERMEDIATE
                + signature;
    }

    /**
     * Creates a node for a resource.
     *
     * @param fileName The resource file name.
     * @return A node for the resource.
     */
    public static String ofResource(String fileName) {
        // Layout: letter, hash, file name. Here segment 1 is the file name, not an extended hash.
        return "" + RESOURCE + toDomainHashCode(null, null, fileName, null, null, false)
                + INTERMEDIATE
                + fileName;
    }

    /**
     * Returns a stack node's package name or {@code null} if the node represents a resource.
     *
     * @param node The stack node.
     * @return The package name.
     */
    public static String getPackageName(String node) {
        return node.charAt(0) == RESOURCE ? null : classSegmentString(node, 2);
    }

    /**
     * Returns a stack node's class name or {@code null} if the node represents a resource.
     *
     * @param node The stack node.
     * @return The class name.
     */
    public static String getClassName(String node) {
        return node.charAt(0) == RESOURCE ? null : classSegmentString(node, 3);
    }

    /**
     * Returns a stack node's method name or {@code null} if the node does not represent a method.
     *
     * @param node The stack node.
     * @return The method name.
     */
    public static String getMethodName(String node) {
        // An empty method segment, as written for constructors, yields "" rather than null.
        return node.charAt(0) == RESOURCE
                || node.charAt(0) == CLASS
                || node.charAt(0) == ALL ? null : classSegmentString(node, 4, "");
    }

    /**
     * Returns a stack node's signature or {@code null} if the node does not represent a method.
     *
     * @param node The stack node.
     * @return The signature.
     */
    public static String getSignature(String node) {
        return node.charAt(0) == RESOURCE
                || node.charAt(0) == CLASS
                || node.charAt(0) == ALL ? null : classSegmentString(node, 5);
    }

    /**
     * Returns the file name for a stack node if it represents a resource or {@code null} if it does not represent a
     * resource.
     *
     * @param node The stack node.
     * @return The file name or {@code null} if the node is no resource.
     */
    public static String getFileName(String node) {
        return node.charAt(0) == RESOURCE ? classSegmentString(node, 1) : null;
    }

    /**
     * Checks if a stack node is a test.
     *
     * @param node The node to check
     * @return {@code true} if the node is a test.
     */
    public static boolean isTest(String node) {
        char start = node.charAt(0);
        return start == TEST || start == ALL;
    }

    /**
     * Checks if a stack node is a resource.
     *
     * @param node The node to check
     * @return {@code true} if the node is a resource.
     */
    public static boolean isResource(String node) {
        return node.charAt(0) == RESOURCE;
    }

    private static int toDomainHashCode(String packageName,
                                        String className,
                                        String fileName,
                                        String methodName,
                                        String signature,
                                        boolean extended) {
        int id = 0;
        // Sums wrap on int overflow, so the result may be negative, which parseInt in
        // domainHashCode accepts. Each field is mixed with its own label, so equal values in
        // different fields contribute differently.
        id += Objects.hashCode(packageName) ^ "package".hashCode();
        id += Objects.hashCode(className) ^ "class".hashCode();
        // Objects.hashCode(null) is 0, so a null method or signature still adds its label's hash.
        if (fileName != null) {
            id += Objects.hashCode(methodName) ^ "method".hashCode();
            id += Objects.hashCode(signature) ^ "params".hashCode();
            id += Objects.hashCode(fileName) ^ "file".hashCode();
        } else if (extended) {
            id += Objects.hashCode(methodName) ^ "method".hashCode();
            id += Objects.hashCode(signature) ^ "params".hashCode();
        }
        return id;
    }

    /**
     * Returns the domain hash code for a stack node.
     *
     * @param node     The stack node.
     * @param extended {@code true} if the extended hash-code of the class is queried.
     * @return The domain hash code.
     */
    public static int domainHashCode(String node, boolean extended) {
        // Resources carry only one hash, so extended falls back to segment 0 for them.
        String segment = classSegmentString(node, extended && node.charAt(0) != RESOURCE ? 1 : 0);
        return segment == null ? 0 : Integer.parseInt(segment);
    }

    private static String classSegmentString(String node, int count) {
        return classSegmentString(node, count, null);
    }

    /**
     * Returns segment number count, counted from zero after the type letter. For "C12#34#p#A",
     * count 0 gives "12" and count 2 gives "p". Fewer separators than count yields null, and an
     * empty segment yields the given empty value.
     */
    private static String classSegmentString(String node, int count, String empty) {
        int left = 1, right = node.length();
        for (int index = left; index < right; index += 1) {
            if (node.charAt(index) == INTERMEDIATE) {
                // The count-th separator opens the segment and the next one closes it. Without a
                // closing separator the segment runs to the end.
                if (--count == 0) {
                    left = index + 1;
                } else if (count == -1) {
                    right = index;
                    break;
                }
            }
        }
        if (count > 0) {
            return null;
        }
        return left == right ? empty : node.substring(left, right);
    }
}
