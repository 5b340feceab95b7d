package harness.callgraph.instrumentation.advice;

import harness.callgraph.graph.StackNode;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.ConcurrentMap;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.enumeration.EnumerationDescription;
import net.bytebuddy.description.field.FieldDescription;
import net.bytebuddy.description.field.FieldList;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.method.MethodList;
import net.bytebuddy.description.method.ParameterDescription;
import net.bytebuddy.description.type.PackageDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.implementation.bytecode.StackManipulation;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.implementation.bytecode.constant.TextConstant;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.OpenedClassReader;

/**
 * An annotation that provides a {@link String} representation of the current method or test class.
 */
@Documented
@java.lang.annotation.Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodStackNode {

    /**
     * The capturing strategy.
     */
    Capture capture();

    /**
     * Values to capture for the currently instrumented method.
     */
    enum Capture {
        /**
         * TEST_SINGLE yields a method node marked as a test, TEST_ALL a class node marked as a
         * test, and METHOD a plain method node.
         */
        TEST_SINGLE,
        TEST_ALL,
        METHOD
    }

    /**
     * An extractor to obtain a source file from a class file.
     */
    class Extractor extends AsmVisitorWrapper.AbstractBase {

        /**
         * A map translating types to their source file.
         */
        private final ConcurrentMap<String, String> sources;

        /**
         * Creates an extractor for a source file.
         *
         * @param sources A map translating types to their source file.
         */
        public Extractor(ConcurrentMap<String, String> sources) {
            this.sources = sources;
        }

        @Override
        public ClassVisitor wrap(TypeDescription instrumentedType,
                                 ClassVisitor classVisitor,
                                 Implementation.Context implementationContext,
                                 TypePool typePool,
                                 FieldList<FieldDescription.InDefinedShape> fields,
                                 MethodList<?> methods,
                                 int writerFlags,
                                 int readerFlags) {

            // ASM reports the source attribute before fields and methods. It is recorded under the
            // type's name and overwrites any earlier entry for that name.
            return new ClassVisitor(OpenedClassReader.ASM_API, classVisitor) {
                @Override
                public void visitSource(String source, String debug) {
                    // Delegates first so that the attribute is still written to the class.
                    super.visitSource(source, debug);
                    sources.put(instrumentedType.getName(), source);
                }
            };
        }
    }

    /**
     * An offset mapping for a {@link java.lang.String} representing the stack node of the instrumented method or
     * test class.
     */
    class StackNodeValueMapping implements Advice.OffsetMapping {

        /**
         * The Java file name suffix.
         */
        private static final String JAVA = ".java";

        /**
         * The Kotlin file name suffix.
         */
        private static final String KOTLIN = ".kt";

        /**
         * The Scala file name suffix.
         */
        private static final String SCALA = ".scala";

        /**
         * A map translating types to their source file.
         */
        private final ConcurrentMap<String, String> sources;

        /**
         * The capturing method.
         */
        private final Capture capture;

        /**
         * Creates a new offset mapping.
         *
         * @param sources A map translating types to their source file.
         * @param capture The capturing method.
         */
        public StackNodeValueMapping(ConcurrentMap<String, String> sources, Capture capture) {
            this.sources = sources;
            this.capture = capture;
        }

        /**
         * Crops an inner or anonymous class representation of an outer class representation.
         *
         * @param className The className to crop.
         * @return A cropped class name.
         */
        public static String crop(String className) {
            // Each cut applies to the previous result: "A_Accessor_B$C" becomes "A_Accessor_B" and
            // then "A".
            className = before(className, "$");
            className = before(className, "_Accessor_");
            className = before(className, "_Instantiator_");
            return className;
        }

        /**
         * Returns a substring until mentioning of a given delimiter.
         *
         * @param value     The full {@link String}.
         * @param delimiter The delimiter.
         * @return The substring to return.
         */
        private static String before(String value, String delimiter) {
            if (value == null) {
                return null;
            }
            int index = value.indexOf(delimiter);
            return index == -1 ? value : value.substring(0, index);
        }

        @Override
        public Target resolve(TypeDescription instrumentedType,
                              MethodDescription instrumentedMethod,
                              Assigner assigner,
                              Advice.ArgumentHandler argumentHandler,
                              Sort sort) {
            return new Target.AbstractReadOnlyAdapter() {
                @Override
                public StackManipulation resolveRead() {
                    PackageDescription packageDescription = instrumentedType.getPackage();
                    // The source file name is preferred so that nested and anonymous types share
                    // their file's name: "Outer.java" gives "Outer" for Outer$1.
                    String className, source = sources.get(instrumentedType.getName());
                    if (source == null) {
                        className = null;
                    } else if (source.endsWith(JAVA)) {
                        className = source.substring(0, source.length() - JAVA.length());
                    } else if (source.endsWith(KOTLIN)) {
                        className = source.substring(0, source.length() - KOTLIN.length());
                    } else if (source.endsWith(SCALA)) {
                        className = source.substring(0, source.length() - SCALA.length());
                    } else {
                        className = null;
                    }
                    // Without a recognised source suffix, the simple name after the last '.' is
                    // cropped instead, e.g. "a.Outer$Inner" gives "Outer".
                    if (className == null) {
                        String type = instrumentedType.getName();
                        int index = type.lastIndexOf('.');
                        if (index == -1) {
                            className = crop(type);
                        } else {
                            className = crop(type.substring(index + 1));
                        }
                    }
                    String node;
                    if (capture == Capture.TEST_ALL) {
                        // A missing package is passed as null and stored as an empty segment.
                        node = StackNode.ofClass(packageDescription == null ? null : packageDescription.getName(),
                                className,
                                true);
                    } else {
                        // Constructors and initializers get an empty method name. Method names are
                        // cut at the first '$', so "lambda$run$0" gives "lambda".
                        node = StackNode.ofMethod(packageDescription == null ? null : packageDescription.getName(),
                                className,
                                instrumentedMethod.isMethod() ? before(instrumentedMethod.getName(), "$") : "",
                                SimplifiedSignature.SimplifiedSignatureOffsetMapping.simplifiedSignature(instrumentedMethod),
                                capture != Capture.METHOD);
                    }
                    // The node is computed while instrumenting and embedded as a constant, so no
                    // lookup happens at run time.
                    return new TextConstant(node);
                }
            };
        }
    }

    /**
     * A factory for creating an {@link StackNodeValueMapping}.
     */
    class Factory implements Advice.OffsetMapping.Factory<MethodStackNode> {

        /**
         * Reference to the {@link MethodStackNode#capture()} method.
         */
        private static final MethodDescription.InDefinedShape CAPTURE;

        static {
            try {
                // Resolved once. A failure means the annotation lacks capture(), and class
                // initialisation fails with IllegalStateException.
                CAPTURE = new MethodDescription.ForLoadedMethod(MethodStackNode.class.getMethod("capture"));
            } catch (NoSuchMethodException exception) {
                throw new IllegalStateException(exception);
            }
        }

        /**
         * A map translating types to their source file.
         */
        private final ConcurrentMap<String, String> sources;

        /**
         * Creates a new factory.
         *
         * @param sources A map translating types to their source file.
         */
        public Factory(ConcurrentMap<String, String> sources) {
            this.sources = sources;
        }

        @Override
        public Class<MethodStackNode> getAnnotationType() {
            return MethodStackNode.class;
        }

        @Override
        public Advice.OffsetMapping make(ParameterDescription.InDefinedShape target,
                                         AnnotationDescription.Loadable<MethodStackNode> annotation,
                                         AdviceType adviceType) {
            // The annotation's capture value is loaded as the Capture enum for this parameter.
            return new StackNodeValueMapping(sources,
                    annotation.getValue(CAPTURE).resolve(EnumerationDescription.class).load(Capture.class));
        }
    }
}
