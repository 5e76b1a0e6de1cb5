package com.jalbenix.sfgtoolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.paukov.combinatorics3.Generator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

/**
 * Static helpers shared by every package: short collection factories, collection algebra,
 * token and frame helpers, and I/O.
 */
public class Util {

    /**
     * Two mutable values. Pairs are equal when both sides are equal, so they can be map keys and
     * set elements.
     */
    public static class Pair<L, R> {
        public L left;
        public R right;

        public Pair() { }

        public Pair(L left, R right) {
            this.left = left;
            this.right = right;
        }

        /**
         * True when a side holds nothing, that is it is null or an empty collection; for an
         * expansion (endpoints, controlling features) that means it has no endpoints.
         */
        public boolean isEmpty() {
            return isEmpty0(left) || isEmpty0(right);
        }

        private static boolean isEmpty0(Object o) {
            return null == o || (o instanceof Collection && ((Collection<?>) o).isEmpty());
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Pair)) {
                return false;
            }
            Pair<?, ?> p = (Pair<?, ?>) obj;
            return Objects.equals(left, p.left) && Objects.equals(right, p.right);
        }

        @Override
        public int hashCode() {
            return Objects.hash(left, right);
        }

        @Override
        public String toString() {
            return "(" + left + ", " + right + ")";
        }
    }

    /**
     * An int array that is equal to, and hashes like, any other with the same content.
     */
    public static class IntArray {
        final int[] a;

        public IntArray(int[] a) { this.a = a; }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof IntArray && Arrays.equals(a, ((IntArray) obj).a);
        }

        @Override
        public int hashCode() { return Arrays.hashCode(a); }

        @Override
        public String toString() { return Arrays.toString(a); }
    }

    /**
     * An open-addressing hash set, smaller than a HashSet for the same elements.
     */
    public static class CompactHashSet<T> extends ObjectOpenHashSet<T> {
        private static final long serialVersionUID = 1L;

        public CompactHashSet()                    { super(); }
        public CompactHashSet(int initialCapacity) { super(initialCapacity); }
    }

    /**
     * Shared pool with one daemon thread per processor, so it never keeps the JVM alive.
     */
    public static final ExecutorService fixedPool = Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors(),
        r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        });

    private static final ObjectMapper Mapper = new ObjectMapper();

    /**
     * Matches a pre-tagged token such as {@code <A,B>text</A,B>}; group 2 is the text.
     */
    private static final Pattern TaggedToken = Pattern.compile("<(.*?)>(.*?)</\\1>", Pattern.DOTALL);

    ////////
    // factories

    /**
     * @return a new mutable list of the items
     */
    @SafeVarargs
    public static <T> List<T> l(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * @return a new collection from the factory holding the items
     */
    @SafeVarargs
    public static <T, C extends Collection<T>> C l(Supplier<C> factory, T... items) {
        C c = factory.get();
        c.addAll(Arrays.asList(items));
        return c;
    }

    /**
     * @return a new mutable set of the items
     */
    @SafeVarargs
    public static <T> Set<T> s(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * @return a new collection from the factory holding the items
     */
    @SafeVarargs
    public static <T, C extends Collection<T>> C s(Supplier<C> factory, T... items) {
        return l(factory, items);
    }

    /**
     * @return a new mutable map with the one entry
     */
    public static <K, V> Map<K, V> m(K key, V value) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Reads one frame from JSON of the form
     * {@code {"features": ["a", ...], "slots": {"SLOT": "text", "SLOT2": {nested frame}}}}.
     * Missing keys mean empty, and blank text gives an empty frame.
     */
    public static Frame f(String frameText) {
        if (null == frameText || frameText.trim().isEmpty()) {
            return new Frame();
        }
        try {
            return toFrame(Mapper.readTree(frameText));
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid frame: " + frameText, e);
        }
    }

    private static Frame toFrame(JsonNode node) {
        Frame frame = new Frame();
        for (JsonNode feature : node.path("features")) {
            frame.addFeatures(feature.asText());
        }
        Iterator<Map.Entry<String, JsonNode>> it = node.path("slots").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> slot = it.next();
            JsonNode value = slot.getValue();
            frame.addSlotValue(slot.getKey(), value.isObject() ? toFrame(value) : value.asText());
        }
        return frame;
    }

    /**
     * Writes the frame as one line of the JSON that {@link #f(String)} reads, with features and
     * slots sorted.
     */
    public static String frameToString(Frame frame) {
        return toJson(frame).toString();
    }

    private static ObjectNode toJson(Frame frame) {
        ObjectNode node = Mapper.createObjectNode();
        ArrayNode features = node.putArray("features");
        new TreeSet<>(frame.features).forEach(features::add);
        ObjectNode slots = node.putObject("slots");
        for (Map.Entry<String, Object> slot : new TreeMap<>(frame.slots).entrySet()) {
            if (slot.getValue() instanceof Frame) {
                slots.set(slot.getKey(), toJson((Frame) slot.getValue()));
            } else {
                slots.put(slot.getKey(), String.valueOf(slot.getValue()));
            }
        }
        return node;
    }

    /**
     * Sets index idx of the list, first padding it with nulls up to idx.
     */
    public static <T> void set(List<T> list, int idx, T value) {
        while (list.size() <= idx) {
            list.add(null);
        }
        list.set(idx, value);
    }

    ////////
    // collection algebra

    /**
     * @return a new collection from the factory holding a, then b
     */
    public static <T, C extends Collection<T>> C append(Collection<? extends T> a, Collection<? extends T> b, Supplier<C> factory) {
        C c = factory.get();
        c.addAll(a);
        c.addAll(b);
        return c;
    }

    /**
     * @return a copy of coll with elem added, a HashSet for a set and an ArrayList otherwise;
     *         coll is unchanged
     */
    @SuppressWarnings("unchecked")
    public static <T, C extends Collection<T>> C append(C coll, T elem) {
        C c = (C) (coll instanceof Set ? new HashSet<>(coll) : new ArrayList<>(coll));
        c.add(elem);
        return c;
    }

    /**
     * @return a new array holding a, then b
     */
    public static <T> T[] append(T[] a, T[] b) {
        T[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * @return a new map from the factory holding a's entries, then b's
     */
    public static <K, V, M extends Map<K, V>> M append(Map<? extends K, ? extends V> a, Map<? extends K, ? extends V> b, Supplier<M> factory) {
        M m = factory.get();
        m.putAll(a);
        m.putAll(b);
        return m;
    }

    /**
     * @return a new multimap whose value for each key is the union of a's and b's values
     */
    public static <K, V, C extends Collection<V>, M extends Map<K, C>> M append(Map<K, ? extends Collection<V>> a, Map<K, ? extends Collection<V>> b, Supplier<M> mapFactory, Supplier<C> collFactory) {
        M m = mapFactory.get();
        for (Map<K, ? extends Collection<V>> map : Arrays.asList(a, b)) {
            for (Map.Entry<K, ? extends Collection<V>> e : map.entrySet()) {
                m.computeIfAbsent(e.getKey(), k -> collFactory.get()).addAll(e.getValue());
            }
        }
        return m;
    }

    /**
     * Adds all of from to into.
     *
     * @return into
     */
    public static <T, C extends Collection<T>> C appendInto(C into, Collection<? extends T> from) {
        into.addAll(from);
        return into;
    }

    /**
     * @return a new set holding the elements of a and b
     */
    public static <T> Set<T> union(Set<? extends T> a, Set<? extends T> b) {
        Set<T> set = new HashSet<>(a);
        set.addAll(b);
        return set;
    }

    /**
     * @return a new set holding the elements of a that are in b
     */
    public static <T> Set<T> intersection(Set<T> a, Set<? extends T> b) {
        Set<T> set = new HashSet<>(a);
        set.retainAll(b);
        return set;
    }

    /**
     * @return a new set holding the elements of a except e
     */
    public static <T> Set<T> remove(Set<T> a, T e) {
        Set<T> set = new HashSet<>(a);
        set.remove(e);
        return set;
    }

    /**
     * @return a new set holding the elements of a that are not in b
     */
    public static <T> Set<T> removeAll(Set<T> a, Collection<?> b) {
        Set<T> set = new HashSet<>(a);
        set.removeAll(b);
        return set;
    }

    public static <T> boolean containsAny(Collection<T> a, Collection<?> b) {
        for (Object o : b) {
            if (a.contains(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the element of the two-element set that is not x, or null if there is none
     */
    public static <T> T getOther(T x, Set<T> pair) {
        for (T t : pair) {
            if (!Objects.equals(x, t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Cartesian product: every row takes one element from each list, in list order.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[][] combinatorics(List<List<T>> lists, Class<T> type) {
        return Generator.cartesianProduct(lists).stream()
            .map(row -> toArray(row, type))
            .toArray(n -> (T[][]) Array.newInstance(type, n, 0));
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<? extends T> c, Class<T> type) {
        return c.toArray((T[]) Array.newInstance(type, c.size()));
    }

    /**
     * Adds value to the collection under key, creating that collection with the factory first
     * if the key is absent.
     */
    public static <K, V, C extends Collection<V>> void putIntoCollection(Map<K, C> map, K key, V value, Supplier<? extends C> factory) {
        map.computeIfAbsent(key, k -> factory.get()).add(value);
    }

    /**
     * Removes value from the collection under key, and the key once its collection is empty.
     */
    public static <K, V, C extends Collection<V>> void removeFromCollection(Map<K, C> map, K key, V value) {
        C c = map.get(key);
        if (null != c) {
            c.remove(value);
            if (c.isEmpty()) {
                map.remove(key);
            }
        }
    }

    /**
     * Drops the entries whose value is null or an empty collection, map or string.
     */
    public static <K, V> void removeEmptyValuesFrom(Map<K, V> map) {
        map.values().removeIf(v -> null == v
            || (v instanceof Collection && ((Collection<?>) v).isEmpty())
            || (v instanceof Map && ((Map<?, ?>) v).isEmpty())
            || (v instanceof String && ((String) v).isEmpty()));
    }

    /**
     * @return value, or a new value from the factory when value is null
     */
    public static <T> T unnull(T value, Supplier<? extends T> factory) {
        return null == value ? factory.get() : value;
    }

    ////////
    // arrays, strings and tokens

    /**
     * @return the distinct values of a that are also in b, in a's order; empty if there are none
     */
    public static int[] intersect(int[] a, int[] b) {
        return IntStream.of(a).filter(i -> contains(b, i)).distinct().toArray();
    }

    /**
     * @return true when a and b have no value in common
     */
    public static boolean disjoint(int[] a, int[] b) {
        return IntStream.of(a).noneMatch(i -> contains(b, i));
    }

    private static boolean contains(int[] a, int i) {
        return IntStream.of(a).anyMatch(j -> j == i);
    }

    public static boolean isEmpty(String s) {
        return null == s || s.isEmpty();
    }

    /**
     * @return true for a tag lexification such as {@code <NN>}, which matches pre-tagged tokens
     */
    public static boolean isTag(String lexification) {
        return lexification.startsWith("<") && lexification.endsWith(">");
    }

    /**
     * @return the text of a pre-tagged token, so {@code <A,B>dog</A,B>} gives dog; other tokens
     *         are returned as they are
     */
    public static String tagExtractor(String tokenText) {
        Matcher m = TaggedToken.matcher(tokenText);
        return m.matches() ? m.group(2) : tokenText;
    }

    /**
     * Compares only the core of two tokens, their text, position and document, ignoring roles,
     * features, children and matched network information.
     */
    public static boolean coreEquals(Token a, Token b) {
        return Objects.equals(a.token, b.token)
            && Arrays.equals(a.idx, b.idx)
            && a.document == b.document;
    }

    /**
     * Counts the unmatched tokens: input leaves that carry no role, feature or network
     * information.
     *
     * @param recursive also count the unmatched tokens below the matched ones
     */
    public static int countOfUnmatchedTokens(List<Token> tokens, boolean recursive) {
        int count = 0;
        for (Token t : tokens) {
            if (t.isLeaf() && !t.isGenerated() && t.hasNoAnnotations()) {
                count++;
            } else if (recursive) {
                count += countOfUnmatchedTokens(t.getChildren(), true);
            }
        }
        return count;
    }

    /**
     * Sends each parse to the sink as one numbered line of token trees.
     */
    public static void logSolutionTrees(List<List<Token>> parses, Consumer<String> sink) {
        for (int i = 0; i < parses.size(); i++) {
            sink.accept(i + ":\t" + parses.get(i).stream()
                .map(Token::printTreeStructure)
                .collect(Collectors.joining(" ")));
        }
    }

    /**
     * Sorts the arrays in place, lexicographically by content.
     */
    public static void orderStringArrays(List<String[]> list) {
        list.sort((x, y) -> Arrays.compare(x, y));
    }

    public static String toString(int[][] a) {
        return Arrays.deepToString(a);
    }

    /**
     * Writes the tokens as a JSON array of token trees. Each token has its text, span, document
     * and generated flag; roles, features, network features, gates, systems and children are
     * written when present.
     */
    public static String toJsonString(List<Token> tokens) throws IOException {
        ArrayNode array = Mapper.createArrayNode();
        tokens.forEach(t -> array.add(toJson(t)));
        return Mapper.writeValueAsString(array);
    }

    private static ObjectNode toJson(Token t) {
        ObjectNode node = Mapper.createObjectNode();
        node.put("token", t.token);
        node.set("idx", Mapper.valueToTree(t.idx));
        node.put("document", t.document);
        node.put("generated", t.isGenerated);
        if (!t.roles.isEmpty()) {
            node.set("roles", Mapper.valueToTree(t.roles));
        }
        if (null != t.features && !t.features.isEmpty()) {
            node.set("features", Mapper.valueToTree(t.features));
        }
        if (!t.getNetworkFeatures().isEmpty()) {
            node.set("networkFeatures", Mapper.valueToTree(new TreeSet<>(t.getNetworkFeatures())));
        }
        if (!t.getNetworkGates().isEmpty()) {
            node.set("networkGates", Mapper.valueToTree(new TreeSet<>(t.getNetworkGates())));
        }
        if (!t.getNetworkSystems().isEmpty()) {
            node.set("networkSystems", Mapper.valueToTree(new TreeSet<>(t.getNetworkSystems())));
        }
        if (!t.children.isEmpty()) {
            ArrayNode children = node.putArray("children");
            t.children.forEach(c -> children.add(toJson(c)));
        }
        return node;
    }

    ////////
    // I/O

    public static BufferedReader getBufferedFileReader(File file) throws IOException {
        return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
    }

    public static BufferedReader getBufferedFileReader(String path) throws IOException {
        return Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8);
    }

    /**
     * @return the n most recent calls of the trace, one "\tat ..." line each
     */
    public static String getLastElements(StackTraceElement[] trace, int n) {
        return Arrays.stream(trace)
            .limit(n)
            .map(e -> "\tat " + e)
            .collect(Collectors.joining("\n"));
    }
}
