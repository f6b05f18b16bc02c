package com.wellerix.cops.ise.utils.json;

import com.wellerix.cops.ise.utils.DateTimeUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ValueNode;

import java.io.IOException;
import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Wrapper class for Jackson's {@link JsonNode} class.
 * <p/>
 * Differences between this and Jackson's:
 * <p/>
 * <ul>
 *   <li>this wrapper does not provide mutable operations</li>
 *   <li>this wrapper does not support NULL JSON nodes</li>
 * </ul>
 * <p/>
 * In general this is an immutable class. If the root node reference is not going to be changed, it is, otherwise all
 * operations are thread-safe.
 * <p/>
 * This wrapper can be iterated the same way as a {@link JsonNode} can, because it implements {@link Iterable}.
 * <p/>
 * <strong>Note: </strong> when get a value by a key path not just a simple key is passed, keyPath must start with a
 * \"/\" char, which is working the same way as in XPath.
 */
public final class JsonNodeWrapper implements Iterable<JsonNodeWrapper> {

    /**
     * Shared by all callers. Its object root is reachable through getRoot, so it has to stay
     * unmodified for isEmpty to hold.
     */
    public static final JsonNodeWrapper EMPTY = new JsonNodeWrapper();

    /**
     * A key path starting with this character is evaluated as a JSON Pointer through JsonNode.at,
     * e.g. "/a/0/b". Without it the whole string is one field name.
     */
    private static final String KEY_PATH_SEPARATOR = "/";

    /**
     * Never Java null, but may be a NullNode or a MissingNode, e.g. when wrapping a retrieve
     * result.
     */
    private final JsonNode root;

    /**
     * Constructs this wrapper with a string which is going to be parsed as JSON, and storing as the root node.
     *
     * @param rawJson JSON as a string
     * @throws IOException if the string cannot be parsed.
     */
    public JsonNodeWrapper(final String rawJson) throws IOException {
        // Any JSON value is accepted as root, not only objects.
        this(JsonHelper.getReader().readTree(rawJson));
    }

    /**
     * Constructs this wrapper with a JSON stream which is going to be parsed, and store the result as the root node.
     *
     * @param jsonStream JSON as a stream
     * @throws IOException if the input stream cannot be parsed.
     */
    public JsonNodeWrapper(final InputStream jsonStream) throws IOException {
        this(JsonHelper.getReader().readTree(jsonStream));
    }

    /**
     * Constructor with a JSON as {@link JsonNode jsonNode}
     *
     * @param root JSON as a JsonNode
     * @throws IllegalArgumentException if the given JsonNode is null
     */
    public JsonNodeWrapper(final JsonNode root) {
        // Only Java null is rejected. A JSON null node is wrapped as given.
        if (root == null) {
            throw new IllegalArgumentException("The root node cannot be null.");
        }

        this.root = root;
    }

    /**
     * Constructor for doing deep copy.
     *
     * @param other {@link JsonNodeWrapper} to create copy from
     * @throws NullPointerException if the given JsonNodeWrapper is null
     */
    public JsonNodeWrapper(final JsonNodeWrapper other) {
        // Throws NullPointerException when other is null, before the null check of the delegated
        // constructor runs.
        this(other.root.deepCopy());
    }

    /**
     * Creates an empty JsonNodeWrapper.
     */
    private JsonNodeWrapper() {
        this(JsonHelper.createObjectNode());
    }

    @Override
    public Iterator<JsonNodeWrapper> iterator() {
        // Arrays yield their elements, objects their field values, and value nodes nothing.
        return new It();
    }

    /**
     * Converts this wrapper to a sequential {@code Stream}.
     *
     * @return a sequential {@code Stream}
     */
    public Stream<JsonNodeWrapper> stream() {
        // Built on the default spliterator of Iterable, so the stream does not know its size.
        return StreamSupport.stream(spliterator(), false);
    }

    /**
     * @return whether this node is empty (is size is 0) or not.
     */
    public boolean isEmpty() {
        // size() is 0 for value nodes too, so a text or number root also counts as empty.
        return root.size() == 0;
    }

    /**
     * Retrieves a node by the given index if {@link #root} is an array. If the node does not exists with the given key,
     * it will return a wrapper that contains a {@link com.fasterxml.jackson.databind.node.MissingNode}.
     *
     * @param index of the value to get
     * @return wrapped node specified by the given key
     */
    public JsonNodeWrapper retrieve(final int index) {
        // Never returns null. An index out of range, a non-array root or a JSON null all give a
        // MissingNode wrapper.
        return new JsonNodeWrapper(retrieveNode(index));
    }

    /**
     * Retrieves a node by the given key. If the node does not exists, it will return a wrapper that contains a
     * {@link com.fasterxml.jackson.databind.node.MissingNode}.
     *
     * @param keyPath of the value to get
     * @return wrapped node specified by the given key
     */
    public JsonNodeWrapper retrieve(final String keyPath) {
        // A null keyPath wraps the same root node rather than a copy.
        return new JsonNodeWrapper(retrieveNode(keyPath));
    }

    /**
     * Retrieves the first non-null node by the given keys. This function will return a wrapper that contains a
     * {@link com.fasterxml.jackson.databind.node.MissingNode} if all of them are non-existent or null.
     *
     * @param keyPaths location of the value to get
     * @return wrapped node specified by the given key
     */
    public JsonNodeWrapper retrieveFirstNonNull(final String... keyPaths) {
        // Stays MissingNode when keyPaths is empty.
        JsonNode retrieved = MissingNode.getInstance();

        // Paths are tried in order. A null entry yields the root itself and so ends the search.
        for (final String keyPath: keyPaths) {
            retrieved = retrieveNode(keyPath);

            // retrieveNode already maps JSON null to MissingNode, so this single check skips both
            // absent and null values.
            if (!retrieved.isMissingNode()) {
                return new JsonNodeWrapper(retrieved);
            }
        }

        // Reached only when every path missed, so this always wraps a MissingNode.
        return new JsonNodeWrapper(retrieved);
    }

    /**
     * Use this with caution, because it does not check the value of the node.
     *
     * @param keyPath whether exists or not.
     * @return true if contains element by the given key, otherwise false. Note: this also returns true if the node is a
     * {@link com.fasterxml.jackson.databind.node.NullNode}.
     */
    public boolean has(final String keyPath) {
        // keyPath must not be null here, unlike in the retrieve methods, because validateKeyPath
        // dereferences it.
        validateKeyPath(keyPath);

        if (keyPath.startsWith(KEY_PATH_SEPARATOR)) {
            // For "/a/b" the parent is "/a" and the child is "b". For "/a" the parent is the empty
            // pointer, which selects the root.
            final String parent = keyPath.substring(0, keyPath.lastIndexOf(KEY_PATH_SEPARATOR));
            final String child = keyPath.substring(keyPath.lastIndexOf(KEY_PATH_SEPARATOR) + 1, keyPath.length());
            // An absent parent yields a MissingNode, whose has is false. A present key holding
            // JSON null gives true, unlike hasNonNull.
            return root.at(parent).has(child);
        } else {
            return root.has(keyPath);
        }
    }

    /**
     * @param keyPath of the value to check
     * @return whether exists or not and not <b>NULL</b> value.
     */
    public boolean hasNonNull(final String keyPath) {
        // False both for absent keys and for keys holding JSON null.
        return !retrieveNode(keyPath).isMissingNode();
    }

    /**
     * Invoke {@link #asText(String)} with a NULL key path which results the node is the given root of this
     * {@link JsonNodeWrapper}.
     *
     * @return the value of the node or NULL if it does not exist.
     */
    public String asText() {
        // Reads the root itself, so an object or array root gives null.
        return asText(null);
    }

    /**
     * <p/>
     * Invoke {@link #asText(String, String)} with a <b>NULL</b> default argument.
     *
     * @param index of the value to get
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public String asText(final int index) {
        return asText(index, null);
    }

    /**
     * <p/>
     * Invoke {@link #asText(String, String)} with a <b>NULL</b> default argument.
     *
     * @param keyPath of the value to get
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public String asText(final String keyPath) {
        return asText(keyPath, null);
    }

    /**
     * <p/>
     * Provides the text value of the given node found by the given key. If the type is not a text, it returns a default
     * value.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param index of the value to get
     * @param defaultValue to return if the given key path cannot be found, or node type is not text. Can be null.
     * @return text value of the given node, or the defaultValue if the node cannot be found or its type is not text.
     */
    public String asText(final int index, final String defaultValue) {
        return asText(retrieveNode(index), defaultValue);
    }

    /**
     * <p/>
     * Provides the text value of the given node found by the given key. If the type is not a text, it returns a default
     * value.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param keyPath of the value to get
     * @param defaultValue to return if the given key path cannot be found, or node type is not text. Can be null.
     * @return text value of the given node, or the defaultValue if the node cannot be found or its type is not text.
     */
    public String asText(final String keyPath, final String defaultValue) {
        return asText(retrieveNode(keyPath), defaultValue);
    }

    /**
     * <p/>
     * Provides the text value of the given node found by the given key if its type is String.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @return text value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not text.
     */
    public String asStrictText() throws JsonConvertException {
        // The cast is required: a bare null would be ambiguous with the private JsonNode overload.
        return asStrictText((String) null);
    }

    /**
     * <p/>
     * Provides the text value of the given node found by the given key if its type is String.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param index of the value to get
     * @return text value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not text.
     */
    public String asStrictText(final int index) throws JsonConvertException {
        return asStrictText(retrieveNode(index));
    }

    /**
     * <p/>
     * Provides the text value of the given node found by the given key if its type is String.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param keyPath of the value to get
     * @return text value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not text.
     */
    public String asStrictText(final String keyPath) throws JsonConvertException {
        return asStrictText(retrieveNode(keyPath));
    }

    /**
     * Invoke {@link #asInteger(String)} with a NULL key path which results the node is the given root of this
     * {@link JsonNodeWrapper}.
     *
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Integer asInteger() {
        return asInteger(null);
    }

    /**
     * Invoke {@link #asInteger(String, Integer)} with a <b>NULL</b> default argument.
     *
     * @param index of the value to get
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Integer asInteger(final int index) {
        return asInteger(index, null);
    }

    /**
     * Invoke {@link #asInteger(String, Integer)} with a <b>NULL</b> default argument.
     *
     * @param keyPath of the value to get
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Integer asInteger(final String keyPath) {
        return asInteger(keyPath, null);
    }

    /**
     * Provides the int value of the given node found by the given key. If the node type is not number, or TextNode
     * cannot be converted to int, it returns a default value. Returns String values if the type is text and can be
     * converted to Integer.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param index of the value to get
     * @param defaultValue to return if the given key path cannot be found, or node type is not text, or cannot be
     * converted to int. Can be null.
     * @return value of the given node if possible, otherwise the defaultValue.
     */
    public Integer asInteger(final int index, final Integer defaultValue) {
        return asInteger(retrieveNode(index), defaultValue);
    }

    /**
     * Provides the int value of the given node found by the given key. If the node type is not number, or TextNode
     * cannot be converted to int, it returns a default value. Returns String values if the type is text and can be
     * converted to Integer.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param keyPath of the value to get
     * @param defaultValue to return if the given key path cannot be found, or node type is not text, or cannot be
     * converted to int. Can be null.
     * @return value of the given node if possible, otherwise the defaultValue.
     */
    public Integer asInteger(final String keyPath, final Integer defaultValue) {
        return asInteger(retrieveNode(keyPath), defaultValue);
    }

    /**
     * Provides the int value of the given node found by the given key if its type is number and integer.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @return integer value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not number or cannot be
     * converted to int.
     */
    public int asStrictInteger() throws JsonConvertException {
        // Cast required for the same overload reason as in asStrictText().
        return asStrictInteger((String) null);
    }

    /**
     * Provides the int value of the given node found by the given key if its type is number and integer.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param index of the value to get
     * @return integer value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not number or cannot be
     * converted to int.
     */
    public int asStrictInteger(final int index) throws JsonConvertException {
        return asStrictInteger(retrieveNode(index));
    }

    /**
     * Provides the int value of the given node found by the given key if its type is number and integer.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param keyPath of the value to get
     * @return integer value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not number or cannot be
     * converted to int.
     */
    public int asStrictInteger(final String keyPath) throws JsonConvertException {
        return asStrictInteger(retrieveNode(keyPath));
    }

    /**
     * Invoke {@link #asLong(String)} with a NULL key path which results the node is the given root of this
     * {@link JsonNodeWrapper}.
     *
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Long asLong() {
        return asLong(null);
    }

    /**
     * Invoke {@link #asLong(String, Long)} with a <b>NULL</b> default argument.
     *
     * @param index of the value to get
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Long asLong(final int index) {
        return asLong(index, null);
    }

    /**
     * Invoke {@link #asLong(String, Long)} with a <b>NULL</b> default argument.
     *
     * @param keyPath of the value to get
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Long asLong(final String keyPath) {
        return asLong(keyPath, null);
    }

    /**
     * Provides the long value of the given node found by the given key. If the node type is not number, or TextNode
     * cannot be converted to long, it returns a default value. Returns String values if the type is text and can be
     * converted to Long.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param index of the value to get
     * @param defaultValue to return if the given key path cannot be found, or node type is not text, or cannot be
     * converted to long. Can be null.
     * @return value of the given node if possible, otherwise the defaultValue.
     */
    public Long asLong(final int index, final Long defaultValue) {
        return asLong(retrieveNode(index), defaultValue);
    }

    /**
     * Provides the long value of the given node found by the given key. If the node type is not number, or TextNode
     * cannot be converted to long, it returns a default value. Returns String values if the type is text and can be
     * converted to Long.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param keyPath of the value to get
     * @param defaultValue to return if the given key path cannot be found, or node type is not text, or cannot be
     * converted to long. Can be null.
     * @return value of the given node if possible, otherwise the defaultValue.
     */
    public Long asLong(final String keyPath, final Long defaultValue) {
        return asLong(retrieveNode(keyPath), defaultValue);
    }

    /**
     * Provides the long value of the given node found by the given key if its type is number and long.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @return value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not number or cannot be
     * converted to long.
     */
    public long asStrictLong() throws JsonConvertException {
        // Cast required for the same overload reason as in asStrictText().
        return asStrictLong((String) null);
    }

    /**
     * Provides the long value of the given node found by the given key if its type is number and long.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param index of the value to get
     * @return long value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not number or cannot be
     * converted to long.
     */
    public long asStrictLong(final int index) throws JsonConvertException {
        return asStrictLong(retrieveNode(index));
    }

    /**
     * Provides the long value of the given node found by the given key if its type is number and long.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param keyPath of the value to get
     * @return long value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not number or cannot be
     * converted to long.
     */
    public long asStrictLong(final String keyPath) throws JsonConvertException {
        return asStrictLong(retrieveNode(keyPath));
    }

    /**
     * Invoke {@link #asDouble(String)} with a NULL key path which results the node is the given root of this
     * {@link JsonNodeWrapper}.
     *
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Double asDouble() {
        return asDouble(null);
    }

    /**
     * Invoke {@link #asDouble(String, Double)} with a <b>NULL</b> default argument.
     *
     * @param index of the value to get
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Double asDouble(final int index) {
        return asDouble(index, null);
    }

    /**
     * Invoke {@link #asDouble(String, Double)} with a <b>NULL</b> default argument.
     *
     * @param keyPath of the value to get
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Double asDouble(final String keyPath) {
        return asDouble(keyPath, null);
    }

    /**
     * Provides the double value of the given node found by the given key. If the node type is not number, or TextNode
     * cannot be converted to double, it returns a default value. Returns String values if the type is text and can be
     * converted to Double.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param index of the value to get
     * @param defaultValue to return if the given key path cannot be found, or node type is not text, or cannot be
     * converted to double. Can be null.
     * @return value of the given node if possible, otherwise the defaultValue.
     */
    public Double asDouble(final int index, final Double defaultValue) {
        return asDouble(retrieveNode(index), defaultValue);
    }

    /**
     * Provides the double value of the given node found by the given key. If the node type is not number, or TextNode
     * cannot be converted to double, it returns a default value. Returns String values if the type is text and can be
     * converted to Double.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param keyPath of the value to get
     * @param defaultValue to return if the given key path cannot be found, or node type is not text, or cannot be
     * converted to double. Can be null.
     * @return value of the given node if possible, otherwise the defaultValue.
     */
    public Double asDouble(final String keyPath, final Double defaultValue) {
        return asDouble(retrieveNode(keyPath), defaultValue);
    }

    /**
     * Provides the double value of the given node found by the given key if its type is double.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @return value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not double.
     */
    public double asStrictDouble() throws JsonConvertException {
        // Cast required for the same overload reason as in asStrictText().
        return asStrictDouble((String) null);
    }

    /**
     * Provides the double value of the given node found by the given key if its type is double.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param index of the value to get
     * @return double value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not double.
     */
    public double asStrictDouble(final int index) throws JsonConvertException {
        return asStrictDouble(retrieveNode(index));
    }

    /**
     * Provides the double value of the given node found by the given key if its type is double.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param keyPath of the value to get.
     * @return double value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not double.
     */
    public double asStrictDouble(final String keyPath) throws JsonConvertException {
        return asStrictDouble(retrieveNode(keyPath));
    }

    /**
     * Invoke {@link #asBoolean(String)} with a NULL key path which results the node is the given root of this
     * {@link JsonNodeWrapper}.
     *
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Boolean asBoolean() {
        return asBoolean(null);
    }

    /**
     * Invoke {@link #asBoolean(String, Boolean)} with a <b>NULL</b> default argument.
     *
     * @param index of the value to get
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Boolean asBoolean(final int index) {
        return asBoolean(index, null);
    }

    /**
     * Invoke {@link #asBoolean(String, Boolean)} with a <b>NULL</b> default argument.
     *
     * @param keyPath of the value to get
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Boolean asBoolean(final String keyPath) {
        return asBoolean(keyPath, null);
    }

    /**
     * Provides the boolean value of the given node found by the given key. If the node type is not text, number or
     * boolean, it returns a default value. Note that NullNode is not going to be null in the result, the default value
     * will be returned only.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param index of the node to get
     * @param defaultValue to return if the given key path cannot be found, or node type is not text, number or
     * boolean. Can be null.
     * @return value of the given node if possible, otherwise the defaultValue.
     */
    public Boolean asBoolean(final int index, final Boolean defaultValue) {
        return asBoolean(retrieveNode(index), defaultValue);
    }

    /**
     * Provides the boolean value of the given node found by the given key. If the node type is not text, number or
     * boolean, it returns a default value. Note that NullNode is not going to be null in the result, the default value
     * will be returned only.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param keyPath key path of the node to get
     * @param defaultValue to return if the given key path cannot be found, or node type is not text, number or
     * boolean. Can be null.
     * @return value of the given node if possible, otherwise the defaultValue.
     */
    public Boolean asBoolean(final String keyPath, final Boolean defaultValue) {
        return asBoolean(retrieveNode(keyPath), defaultValue);
    }

    /**
     * Provides the boolean value of the given node found by the given key if its type is boolean.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @return value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not boolean.
     */
    public boolean asStrictBoolean() throws JsonConvertException {
        // Cast required for the same overload reason as in asStrictText().
        return asStrictBoolean((String) null);
    }

    /**
     * Provides the boolean value of the given node found by the given key if its type is boolean.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param index of the value to get
     * @return boolean value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not boolean.
     */
    public boolean asStrictBoolean(final int index) throws JsonConvertException {
        return asStrictBoolean(retrieveNode(index));
    }

    /**
     * Provides the boolean value of the given node found by the given key if its type is boolean.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param keyPath of the value to get
     * @return boolean value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not boolean.
     */
    public boolean asStrictBoolean(final String keyPath) throws JsonConvertException {
        return asStrictBoolean(retrieveNode(keyPath));
    }

    /**
     * <p/>
     * Invoke {@link #asMillis(String, DateTimeFormatter, Long)} with a NULL key path which results the node is the
     * given root of this {@link JsonNodeWrapper}.
     *
     * @param formatter to format date time value of the node to Millis.
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Long asMillis(final DateTimeFormatter formatter) {
        // The cast picks the key-path overload. A bare null would be ambiguous with the private
        // JsonNode overload.
        return asMillis((String) null, formatter, null);
    }

    /**
     * <p/>
     * Invoke {@link #asMillis(int, DateTimeFormatter, Long)} with a <b>NULL</b> default argument.
     *
     * @param index of the value to get
     * @param formatter {@link DateTimeFormatter} to format date time.
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Long asMillis(final int index, final DateTimeFormatter formatter) {
        return asMillis(index, formatter, null);
    }

    /**
     * <p/>
     * Invoke {@link #asMillis(String, DateTimeFormatter, Long)} with a <b>NULL</b> default argument.
     *
     * @param keyPath of the value to get
     * @param formatter {@link DateTimeFormatter} to format date time.
     * @return the value of the node or <b>NULL</b> if it does not exist.
     */
    public Long asMillis(final String keyPath, final DateTimeFormatter formatter) {
        return asMillis(keyPath, formatter, null);
    }

    /**
     * <p/>
     * Provides the long value of the given node formatted to date millis format found by the given key. If the node
     * type is not text, or the date cannot be parsed properly, it returns the defaultValue parameter.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param index of the value to get
     * @param formatter to format date time value of the node to Millis.
     * @param defaultValue Value which will be returned if type is not text, or date cannot be parsed properly.
     * @return The date time value formatted into Millis or defaultValue.
     */
    public Long asMillis(final int index, final DateTimeFormatter formatter, final Long defaultValue) {
        return asMillis(retrieveNode(index), formatter, defaultValue);
    }

    /**
     * Provides the long value of the given node formatted to date millis format found by the given key. If the node
     * type is not text, or the date cannot be parsed properly, it returns the defaultValue parameter.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param keyPath of the value to get
     * @param formatter to format date time value of the node to Millis.
     * @param defaultValue Value which will be returned if type is not text, or date cannot be parsed properly.
     * @return The date time value formatted into Millis or defaultValue.
     */
    public Long asMillis(final String keyPath, final DateTimeFormatter formatter, final Long defaultValue) {
        return asMillis(retrieveNode(keyPath), formatter, defaultValue);
    }

    /**
     * <p/>
     * Provides the long value of the given node formatted to date millis format using
     * {@link DateTimeUtils#toMillis}.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param formatter to format date time value of the node to Millis.
     * @return The date time in millis format.
     * @throws JsonConvertException if the node type is not text or the date cannot be parsed.
     */
    public long asStrictMillis(final DateTimeFormatter formatter) throws JsonConvertException {
        // Cast required for the same overload reason as in asMillis(DateTimeFormatter).
        return asStrictMillis((String) null, formatter);
    }

    /**
     * <p/>
     * Provides the long value of the given node formatted to date millis format using
     * {@link DateTimeUtils#toMillis}.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param index of the value to get
     * @param formatter to format date time value of the node to Millis.
     * @return The date time in millis format.
     * @throws JsonConvertException if the node type is not text or the date cannot be parsed.
     */
    public long asStrictMillis(final int index, final DateTimeFormatter formatter) throws JsonConvertException {
        return asStrictMillis(retrieveNode(index), formatter);
    }

    /**
     * <p/>
     * Provides the long value of the given node formatted to date millis format using
     * {@link DateTimeUtils#toMillis}.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param keyPath of the value to get
     * @param formatter to format date time value of the node to Millis.
     * @return The date time in millis format.
     * @throws JsonConvertException if the node type is not text or the date cannot be parsed.
     */
    public long asStrictMillis(final String keyPath, final DateTimeFormatter formatter) throws JsonConvertException {
        return asStrictMillis(retrieveNode(keyPath), formatter);
    }

    /**
     * <p/>
     * Provides a Long list from an array node. Rules are the same as {@link #asLong(String)}.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this returns the first matching array only. You need
     * to use it in inner node if there are more array elements with the same key.
     *
     * @param keyPath to the array node
     * @return a Long list generated based on the array node.
     * @see #asLong(String)
     */
    public List<Long> mapLongArray(final String keyPath) {
        return mapLongArray(keyPath, null);
    }

    /**
     * <p/>
     * Provides a Long list from an array node. Rules are the same as {@link #asLong(String, Long)}.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this returns the first matching array only. You need
     * to use it in inner node if there are more array elements with the same key.
     *
     * @param keyPath to the array node
     * @param innerKeyPath Key path to use it if array elements are not Long (for instance Objects, or Maps) and wants
     * to convert their value into Long.
     * @return a Long list generated based on the array node.
     * @see #asLong(String, Long)
     */
    public List<Long> mapLongArray(final String keyPath, final String innerKeyPath) {
        // A missing or JSON-null key passes validation and gives an empty list. A present
        // non-array value throws IllegalArgumentException.
        final JsonNode array = retrieveNode(keyPath);
        validateArrayNode(array);

        final List<Long> list = new ArrayList<>();

        // Each array element adds exactly one entry, so the list size equals the array length.
        // Nulls, objects or unconvertible values add null. With innerKeyPath "id",
        // [{"id":1},{"id":"2"},{}] gives [1, 2, null].
        for (final JsonNodeWrapper wrapper: new JsonNodeWrapper(array)) {
            if (innerKeyPath == null) {
                list.add(wrapper.asLong());
            } else {
                list.add(wrapper.asLong(innerKeyPath));
            }
        }

        return list;
    }

    /**
     * <p/>
     * Provides a String list from an array node. Rules are the same as {@link #asText(String)}.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this returns the first matching array only. You need
     * to use it in inner node if there are more array elements with the same key.
     *
     * @param keyPath to the array node
     * @return a String list generated based on the array node.
     * @see #asText(String)
     */
    public List<String> mapTextArray(final String keyPath) {
        return mapTextArray(keyPath, null);
    }

    /**
     * <p/>
     * Provides a String list from an array node. Rules are the same as {@link #asText(String, String)}.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this returns the first matching array only. You need
     * to use it in inner node if there are more array elements with the same key.
     *
     * @param keyPath to the array node
     * @param innerKeyPath Key path to use it if array elements are not Text (for instance Objects, or Maps) and wants
     * to convert their value into Text.
     * @return a String list generated based on the array node.
     * @see #asText(String, String)
     */
    public List<String> mapTextArray(final String keyPath, final String innerKeyPath) {
        // Same rules as mapLongArray: a missing key gives an empty list and a non-array throws.
        final JsonNode array = retrieveNode(keyPath);
        validateArrayNode(array);

        final List<String> list = new ArrayList<>();

        // One entry per element. Containers add null, while numbers and booleans add their text,
        // e.g. 42 becomes "42". With innerKeyPath "n", [{"n":"a"},{"x":1}] gives ["a", null].
        for (final JsonNodeWrapper wrapper: new JsonNodeWrapper(array)) {
            if (innerKeyPath == null) {
                list.add(wrapper.asText());
            } else {
                list.add(wrapper.asText(innerKeyPath));
            }
        }

        return list;
    }

    /**
     * Provides the text value of the given node if it is a value node, otherwise returns the defaultValue.
     *
     * @param node to get the value of
     * @param defaultValue Value which will be returned if the node is not a value node.
     * @return text value of the given node if possible, otherwise the defaultValue.
     * @see JsonNode#asText(String)
     */
    private String asText(final JsonNode node, final String defaultValue) {
        // Containers return defaultValue. Value nodes go through Jackson's asText(String), so
        // numbers and booleans come back as text, e.g. true becomes "true".
        return node instanceof ValueNode ? node.asText(defaultValue) : defaultValue;
    }

    /**
     * Provides the text value of the given node found by the given key if its type is String.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param node to get the value of
     * @return text value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not text.
     */
    private String asStrictText(final JsonNode node) throws JsonConvertException {
        // Only text nodes pass. A number such as 42 throws instead of being rendered as "42".
        if (!node.isTextual()) {
            throw new JsonConvertException(node.getNodeType(), String.class);
        }

        return node.asText();
    }

    /**
     * Provides the int value of the given node if its type is number, or String which can be parsed to integer,
     * otherwise returns the defaultValue.
     *
     * @param node to get the value of
     * @param defaultValue Value which will be returned if type is not number.
     * @return integer value of the given node if possible, otherwise the defaultValue.
     * @see JsonNode#asInt(int)
     */
    private Integer asInteger(final JsonNode node, final Integer defaultValue) {
        // Objects and arrays give defaultValue before any type test.
        if (!(node instanceof ValueNode)) {
            return defaultValue;
        }

        // Text is checked first. "12" gives 12, while "12.0" or " 12" fail parseInt and give
        // defaultValue.
        if (node.isTextual()) {
            try {
                return Integer.parseInt(node.asText());
            } catch (final NumberFormatException x) {
                return defaultValue;
            }
        } else if (node.isLong()) {
            // Long nodes built from Java longs may hold values in int range, and those convert.
            // Larger values such as 5000000000 give defaultValue.
            final long l = node.asLong();
            return convertLongToIntSafely(l, defaultValue);
        } else if (node.isDouble()) {
            // The cast truncates toward zero, e.g. 3.9 gives 3 and -3.9 gives -3.
            final double d = node.asDouble();
            return convertDoubleToIntSafely(d, defaultValue);
        } else if (node.isInt()) {
            // Other numeric kinds, such as big integers, decimals or floats, fall through to
            // defaultValue, as do booleans.
            return node.asInt();
        }

        return defaultValue;
    }

    /**
     * Provides the int value of the given node found by the given key if its type is number and integer.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param node to get the value of
     * @return integer value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not number or cannot be
     * converted to int.
     */
    private int asStrictInteger(final JsonNode node) throws JsonConvertException {
        // Only int nodes pass. A long node or a double such as 3.0 throws. An absent or null value
        // throws too and is reported as MISSING.
        if (!node.isInt()) {
            throw new JsonConvertException(node.getNodeType(), int.class);
        }

        return node.asInt();
    }

    /**
     * Provides the long value of the given node if its type is number, or String which can be parsed to long, otherwise
     * returns the defaultValue.
     *
     * @param node to get the value of
     * @param defaultValue Value which will be returned if type is not number.
     * @return long value of the given node if possible, otherwise the defaultValue.
     * @see JsonNode#asLong(long)
     */
    private Long asLong(final JsonNode node, final Long defaultValue) {
        if (!(node instanceof ValueNode)) {
            return defaultValue;
        }

        if (node.isTextual()) {
            try {
                // "5000000000" parses, while "5.0" does not and gives defaultValue.
                return Long.parseLong(node.asText());
            } catch (final NumberFormatException x) {
                return defaultValue;
            }
        } else if (node.isDouble()) {
            final double d = node.asDouble();
            // Truncated toward zero, e.g. 2.7 gives 2. NaN and infinities give defaultValue.
            return convertDoubleToLongSafely(d, defaultValue);
        } else if (node.isLong() || node.isInt()) {
            // Int nodes widen without loss. Big integers and floats fall through to defaultValue.
            return node.asLong();
        }

        return defaultValue;
    }

    /**
     * Provides the long value of the given node found by the given key if its type is number and long.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param node to get the value of
     * @return value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not long.
     */
    private long asStrictLong(final JsonNode node) throws JsonConvertException {
        if (!node.isLong()) {
            // isLong is false for int nodes, so a parsed JSON number in int range, such as 5,
            // throws here.
            throw new JsonConvertException(node.getNodeType(), long.class);
        }

        return node.asLong();
    }

    /**
     * Provides the double value of the given node if its type is number, or String which can be parsed to double,
     * otherwise returns the defaultValue.
     *
     * @param node to get the value of
     * @param defaultValue Value which will be returned if type is not number.
     * @return double value of the given node if possible, otherwise the defaultValue.
     * @see JsonNode#asDouble(double)
     */
    private Double asDouble(final JsonNode node, final Double defaultValue) {
        if (!(node instanceof ValueNode)) {
            return defaultValue;
        }

        if (node.isTextual()) {
            try {
                // parseDouble also accepts "1e3" (1000.0), "NaN" and "Infinity", so these return a
                // value rather than defaultValue.
                return Double.parseDouble(node.asText());
            } catch (final NumberFormatException x) {
                return defaultValue;
            }
        } else if (node.isDouble() || node.isLong() || node.isInt()) {
            // Long values above 2^53 may lose precision in the conversion to double.
            return node.asDouble();
        }

        return defaultValue;
    }

    /**
     * Provides the double value of the given node found by the given key if its type is double.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param node to get the value of
     * @return value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not double.
     */
    private double asStrictDouble(final JsonNode node) throws JsonConvertException {
        if (!node.isDouble()) {
            // Integer literals such as 3 are parsed as int nodes and throw. Only double nodes
            // pass.
            throw new JsonConvertException(node.getNodeType(), double.class);
        }

        return node.asDouble();
    }

    /**
     * Provides the boolean value of the given node if its type is text, number or boolean, otherwise returns the
     * defaultValue.
     *
     * @param node to get the value of
     * @param defaultValue Value which will be returned if type is not text, number or boolean.
     * @return boolean value of the given node if possible, otherwise the defaultValue.
     * @see JsonNode#asBoolean()
     * @see JsonNode#isNumber()
     */
    private Boolean asBoolean(final JsonNode node, final Boolean defaultValue) {
        if (!(node instanceof ValueNode)) {
            return defaultValue;
        }

        if (node.isTextual()) {
            // parseBoolean never fails. "TRUE" gives true, but "yes" or "1" give false, not
            // defaultValue.
            return Boolean.parseBoolean(node.asText());
        } else if (node.isNumber()) {
            // Only the integer part counts: 2 gives true, while 0.5 truncates to 0 through asLong
            // and gives false.
            return node.asLong() != 0;
        } else if (node.isBoolean()) {
            return node.asBoolean();
        }

        return defaultValue;
    }

    /**
     * Provides the boolean value of the given node found by the given key if its type is boolean.
     *
     * <br/><br/>NOTE: Keys in {@link JsonNode} are not unique, so this return the first matching element only. You need
     * to use it with other functions if there are more elements with the same key.
     *
     * @param node to get the value of
     * @return value of the given node.
     * @throws JsonConvertException if the node found by the given key path, or its type is not boolean.
     */
    private boolean asStrictBoolean(final JsonNode node) throws JsonConvertException {
        if (!node.isBoolean()) {
            throw new JsonConvertException(node.getNodeType(), boolean.class);
        }

        return node.asBoolean();
    }

    /**
     * <p/>
     * Provides the long value of the given node formatted to date millis format.
     *
     * @param node to get the value of.
     * @param formatter to format date time value of the node to Millis.
     * @param defaultValue Value which will be returned if type is not text, or the date cannot be parsed.
     * @return The date time in millis format.
     */
    private Long asMillis(final JsonNode node, final DateTimeFormatter formatter, final Long defaultValue) {
        // Only text nodes are parsed. Every other node, including MissingNode, gives defaultValue.
        if (!node.isTextual()) {
            return defaultValue;
        }

        // Only DateTimeParseException is mapped to defaultValue. Any other exception from toMillis
        // propagates.
        try {
            return DateTimeUtils.toMillis(node.asText(), formatter);
        } catch (DateTimeParseException e) {
            return defaultValue;
        }
    }

    /**
     * <p/>
     * Provides the long value of the given node formatted to date millis format.
     *
     * @param node to get the value of.
     * @param formatter to format date time value of the node to Millis.
     * @return The date time in millis format.
     * @throws JsonConvertException if the node type is not text or the date cannot be parsed.
     */
    private long asStrictMillis(final JsonNode node, final DateTimeFormatter formatter) throws JsonConvertException {
        if (!node.isTextual()) {
            // Reports String as the target type because the node has to be text before it can be
            // parsed as a date.
            throw new JsonConvertException(node.getNodeType(), String.class);
        }

        try {
            return DateTimeUtils.toMillis(node.asText(), formatter);
        } catch (DateTimeParseException e) {
            // The parse failure is kept as the cause.
            throw new JsonConvertException(e);
        }
    }

    /**
     * Retrieve a value of the root node by the given index if {@link #root} is an array.
     *
     * @param index of the node.
     * @return the node, or a {@link com.fasterxml.jackson.databind.node.MissingNode} instance if the node cannot be
     * found.
     */
    private JsonNode retrieveNode(final int index) {
        // get(int) returns null for an index out of range, including negative ones, and for
        // non-array roots.
        final JsonNode retrieved = root.get(index);

        // JSON null is folded into MissingNode, so callers need only one missing check.
        if (retrieved == null || retrieved.isNull()) {
            return MissingNode.getInstance();
        }

        return retrieved;
    }

    /**
     * Retrieve a value of the root node by the given key or by keyPath.
     *
     * @param keyPath key path of the node
     * @return the node, or a {@link com.fasterxml.jackson.databind.node.MissingNode} instance if the node cannot be
     * found.
     */
    private JsonNode retrieveNode(final String keyPath) {
        // A null keyPath returns the root as is and bypasses the null-to-missing mapping below, so
        // a JSON null root stays a NullNode.
        if (keyPath == null) {
            return root;
        }

        validateKeyPath(keyPath);

        // at() returns a MissingNode for absent paths, while get() returns null for absent fields.
        // Both cases are handled below.
        final JsonNode retrieved = keyPath.startsWith(KEY_PATH_SEPARATOR) ? root.at(keyPath) : root.get(keyPath);

        if (retrieved == null || retrieved.isNull()) {
            return MissingNode.getInstance();
        }

        return retrieved;
    }

    /**
     * Converts long value to int convenient way. If the long value cannot be packed into an int, the defaultValue is
     * returning.
     *
     * @param l long value to pack into an int.
     * @param def Value which will be returned if the given long cannot be packed into an int.
     * @return the given long value as an int, or def if it cannot be converted.
     */
    private Integer convertLongToIntSafely(final long l, final Integer def) {
        // Bounds are inclusive: 2147483647 converts, while 2147483648 gives def.
        if (l > Integer.MAX_VALUE || l < Integer.MIN_VALUE) {
            return def;
        }

        return (int) l;
    }

    /**
     * Converts double value to int convenient way. If the double value cannot be packed into an int, the defaultValue
     * is returning.
     *
     * @param d double value to pack into an int.
     * @param def Value which will be returned if the given double cannot be packed into an int.
     * @return the given double value as an int, or def if it cannot be converted.
     */
    private Integer convertDoubleToIntSafely(final double d, final Integer def) {
        // Written as a negated range test so that NaN, which fails every comparison, also yields
        // def. 2147483647.5 exceeds the bound and gives def.
        if (!(d <= Integer.MAX_VALUE && d >= Integer.MIN_VALUE)) {
            return def;
        }

        // The cast truncates toward zero, e.g. -1.9 gives -1.
        return (int) d;
    }

    /**
     * Converts double value to long convenient way. If the double value cannot be packed into an long, the defaultValue
     * is returning.
     *
     * @param d double value to pack into a long.
     * @param def Value which will be returned if the given double cannot be packed into a long.
     * @return the given double value as a long, or def if it cannot be converted.
     */
    private Long convertDoubleToLongSafely(final double d, final Long def) {
        // Same negated test as convertDoubleToIntSafely, so NaN and infinities yield def.
        if (!(d <= Long.MAX_VALUE && d >= Long.MIN_VALUE)) {
            return def;
        }

        return (long) d;
    }

    /**
     * Checks keyPath to be valid.
     *
     * @param keyPath key path to validate.
     * @throws IllegalArgumentException if there are keys, but keyPath does not start with a character '/'.
     */
    private void validateKeyPath(final String keyPath) {
        // "a" and "/a/b" are accepted, while "a/b" throws.
        if (!keyPath.startsWith(KEY_PATH_SEPARATOR) && keyPath.contains(KEY_PATH_SEPARATOR)) {
            throw new IllegalArgumentException("If there is more keys, keyPath has to start with a \"" +
                    KEY_PATH_SEPARATOR + "\" char.");
        }
    }

    /**
     * Validates the given node to be array node.
     *
     * @param node to be array node
     * @throws IllegalArgumentException if the type is not array node, and it is not a missing node.
     */
    private void validateArrayNode(final JsonNode node) {
        // A MissingNode is let through so that an absent or null key yields an empty list instead
        // of an exception.
        if (!node.isMissingNode() && !node.isArray()) {
            throw new IllegalArgumentException("Wrong node type: " + node.getNodeType());
        }
    }

    /**
     * @return The original root node of this wrapper.
     */
    public JsonNode getRoot() {
        // Returns the live node. Changes made through it are visible to this wrapper and to every
        // other holder of the node.
        return root;
    }

    @Override
    public String toString() {
        return root.toString();
    }

    /**
     * Iterator for {@link JsonNodeWrapper}.
     */
    private class It implements Iterator<JsonNodeWrapper> {

        /**
         * Taken when the iterator is created, so every call to iterator() starts afresh.
         */
        private final Iterator<JsonNode> it = root.iterator();

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public JsonNodeWrapper next() {
            // Elements are wrapped as they are, so a JSON null element becomes a wrapper around a
            // NullNode rather than a MissingNode.
            return new JsonNodeWrapper(it.next());
        }

        @Override
        public void remove() {
            // Removal is passed to the node's own iterator and, where supported, changes the root.
            it.remove();
        }
    }

}
