package harness.callgraph.instrumentation.advice;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.none;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import org.junit.jupiter.api.Test;

/**
 * Tests the advice and the argument mappings, applied to a sample as an agent would.
 */
public class AdviceTest {

    /**
     * What a sample or an advice recorded last; public so that samples loaded child-first can write it.
     */
    public static String[] recorded;

    /**
     * Redefines a type with the given wrappers, as an agent would, and loads it child-first.
     */
    static Class<?> instrument(Class<?> type, AsmVisitorWrapper... wrappers) {
        DynamicType.Builder<?> builder = new ByteBuddy().ignore(none()).redefine(type);
        for (AsmVisitorWrapper wrapper : wrappers) {
            builder = builder.visit(wrapper);
        }
        return builder.make().load(type.getClassLoader(), ClassLoadingStrategy.Default.CHILD_FIRST).getLoaded();
    }

    /**
     * Calls the static method of a type with the given name and number of arguments.
     */
    static Object call(Class<?> type, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The sample that the tests instrument.
     */
    public static class Sample {

        public static void main(String[] args) {
            recorded = args;
        }

        public static int answer() {
            recorded = new String[]{"body ran"};
            return 42;
        }

        public static void target() {
        }
    }

    /**
     * An advice that records the values it is handed.
     */
    public static class Record {

        @Advice.OnMethodEnter
        public static void enter(@FilterArguments String[] values) {
            recorded = values;
        }
    }

    /**
     * Applies {@link Record} with the given mapping and returns what it recorded.
     */
    private static String[] recordValues(Advice.OffsetMapping mapping) throws Exception {
        call(instrument(Sample.class, Advice.withCustomMapping().bind(FilterArguments.class, mapping)
                .to(Record.class).on(named("target"))), "target");
        return recorded;
    }

    @Test
    void filterAdviceSkipsTheBodyAndReturnsTheDefault() throws Exception {
        Class<?> type = instrument(Sample.class, Advice.to(FilterAdvice.class).on(named("answer")));
        recorded = null;
        assertEquals(0, call(type, "answer"));
        assertNull(recorded);
    }

    @Test
    void mainSeesItsArgumentsThenThePrefixedSelection() throws Exception {
        Map<String, Set<String>> selection = new LinkedHashMap<>();
        selection.put("a.BTest", new LinkedHashSet<>(List.of("m", "n")));
        selection.put("c.DTest", Set.of("*"));
        Class<?> type = instrument(Sample.class, Advice.withCustomMapping()
                .bind(FilterArguments.class, new FilterArguments.ForPrefixedValue("-t", selection))
                .to(MainExtensionAdvice.class).on(named("main")));
        call(type, "main", (Object) new String[]{"x", "y"});
        assertArrayEquals(new String[]{"x", "y", "-t", "a.BTest.m", "-t", "a.BTest.n", "-t", "c.DTest"}, recorded);
    }

    @Test
    void simpleValuesArriveInOrder() throws Exception {
        assertArrayEquals(new String[]{"b", "a"}, recordValues(new FilterArguments.ForSimpleValue("b", "a")));
    }

    @Test
    void prefixedValueMarksAnEmptySelectionAndSelectsWholeClasses() throws Exception {
        assertArrayEquals(new String[]{"-t", "$^"}, recordValues(new FilterArguments.ForPrefixedValue("-t", Map.of())));
        assertArrayEquals(new String[]{"$^"}, recordValues(new FilterArguments.ForPrefixedValue("", Map.of())));
        assertArrayEquals(new String[]{"a.BTest"},
                recordValues(new FilterArguments.ForPrefixedValue("", Map.of("a.BTest", Set.of("m", "*")))));
    }
}
