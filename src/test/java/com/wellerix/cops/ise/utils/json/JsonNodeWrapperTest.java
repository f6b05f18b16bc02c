/*
 * Checks JsonNodeWrapper, a reader over a Jackson tree, against one fixed JSON document. Arguments
 * that start with "/" are taken as paths into the tree and others as plain keys. The lenient as*
 * readers convert between types and fall back to a default or null. The asStrict* readers accept
 * only the matching node type and otherwise throw JsonConvertException. The tests also cover date
 * parsing into epoch millis, mapping arrays to lists, iteration, and the copy and null-argument
 * constructors.
 */
package com.wellerix.cops.ise.utils.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JsonNodeWrapperTest {

    /**
     * The fixture is built for the edge cases: "big" exceeds the int range, "bad" is not a date,
     * and "items" and "numbers" mix numbers, text and a missing field.
     */
    private static final String JSON = "{\"case\":{\"id\":\"42\",\"owner\":{\"name\":\"Ann\"},\"tags\":[\"a\",\"b\"]},"
            + "\"count\":7,\"big\":5000000000,\"ratio\":2.7,\"flag\":true,\"none\":null,"
            + "\"created\":\"2024-03-01T10:15:30Z\",\"day\":\"2024-03-01\",\"bad\":\"soon\","
            + "\"items\":[{\"id\":1},{\"id\":\"2\"},{}],\"numbers\":[1,\"x\",3.9]}";

    private final JsonNodeWrapper json;

    /**
     * JUnit creates a new instance for each test, so every test parses its own wrapper.
     */
    JsonNodeWrapperTest() throws Exception {
        json = new JsonNodeWrapper(new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void readsByKeyAndByKeyPath() {
        assertEquals("Ann", json.asText("/case/owner/name"));
        assertEquals("b", json.retrieve("case").asText("/tags/1"));
        assertEquals("b", json.retrieve("/case/tags").asText(1));
        // The null value under "none" and the missing path are both skipped, and the first real
        // value is returned.
        assertEquals("Ann", json.retrieveFirstNonNull("none", "/case/missing", "/case/owner/name").asText());
        // When no candidate is found, the result wraps a missing node rather than being null.
        assertTrue(json.retrieveFirstNonNull("none", "nothing").getRoot().isMissingNode());
        assertTrue(json.has("none"));
        // has is true for a key that holds JSON null; hasNonNull is false for it.
        assertFalse(json.hasNonNull("none"));
        assertTrue(json.has("/case/owner/name"));
        assertFalse(json.has("/case/nobody/name"));
        assertTrue(json.retrieve(9).getRoot().isMissingNode());
        // A slash without the leading "/" is neither a plain key nor a path, so the wrapper
        // rejects it.
        assertThrows(IllegalArgumentException.class, () -> json.asText("case/id"));
        assertThrows(IllegalArgumentException.class, () -> json.has("case/id"));
    }

    @Test
    void lenientConversionsFallBackToTheDefault() {
        // The text "42" is parsed as a number.
        assertEquals(42, json.asInteger("/case/id"));
        // 2.7 becomes 2, so the fraction is truncated, not rounded.
        assertEquals(2, json.asInteger("ratio"));
        // 5000000000 is above Integer.MAX_VALUE (2147483647), so the default -1 is returned
        // instead of an overflowed value.
        assertEquals(-1, json.asInteger("big", -1));
        assertEquals(5000000000L, json.asLong("big"));
        assertEquals(2L, json.asLong("ratio"));
        assertEquals(7.0, json.asDouble("count"));
        assertEquals(42.0, json.asDouble("/case/id"));
        // A nonzero number reads as true; text that is not a boolean reads as false.
        assertTrue(json.asBoolean("count"));
        assertFalse(json.asBoolean("bad"));
        assertEquals("7", json.asText("count"));
        // An object node has no text value, so the result is null.
        assertNull(json.asText("case"));
        assertEquals("d", json.asText("none", "d"));
        assertEquals(5, json.asInteger("bad", 5));
        assertEquals(9L, json.asLong("case", 9L));
        assertEquals(1.5, json.asDouble("flag", 1.5));
        assertNull(json.asBoolean("items"));
    }

    @Test
    void strictConversionsThrowOnAnyOtherType() throws Exception {
        assertEquals("42", json.asStrictText("/case/id"));
        assertEquals(7, json.asStrictInteger("count"));
        assertEquals(5000000000L, json.asStrictLong("big"));
        assertEquals(2.7, json.asStrictDouble("ratio"));
        assertTrue(json.asStrictBoolean("flag"));
        // The message names Jackson's node type and the requested Java type.
        assertEquals("Cannot convert NUMBER node to String.",
                assertThrows(JsonConvertException.class, () -> json.asStrictText("count")).getMessage());
        assertEquals("Cannot convert STRING node to int.",
                assertThrows(JsonConvertException.class, () -> json.asStrictInteger("/case/id")).getMessage());
        assertThrows(JsonConvertException.class, () -> json.asStrictLong("count"));
        assertThrows(JsonConvertException.class, () -> json.asStrictDouble("count"));
        // The key holding JSON null is reported as a MISSING node here.
        assertEquals("Cannot convert MISSING node to boolean.",
                assertThrows(JsonConvertException.class, () -> json.asStrictBoolean("none")).getMessage());
    }

    @Test
    void readsDatesAsMillis() throws Exception {
        // Both formatters carry UTC, so the date-only value can still resolve to an instant.
        DateTimeFormatter instant = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC);
        DateTimeFormatter day = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC);
        assertEquals(1709288130000L, json.asMillis("created", instant));
        // The two expected values differ by 36,930,000 ms, which is exactly 10:15:30, the time
        // part of "created". So "day" resolves to midnight UTC of the same day.
        assertEquals(1709251200000L, json.asStrictMillis("day", day));
        assertEquals(-1L, json.asMillis("bad", instant, -1L));
        // A number node is not parsed as a date; the lenient reader returns null.
        assertNull(json.asMillis("count", instant));
        assertTrue(assertThrows(JsonConvertException.class, () -> json.asStrictMillis("bad", instant))
                .getMessage().contains("could not be parsed"));
        assertThrows(JsonConvertException.class, () -> json.asStrictMillis("count", instant));
    }

    @Test
    void mapsArraysAndIterates() throws Exception {
        // Each element's "id" is read: the number 1 as is, the text "2" converted, and the element
        // without the field as null.
        assertEquals(Arrays.asList(1L, 2L, null), json.mapLongArray("items", "id"));
        // "x" becomes null and 3.9 is truncated to 3, so one bad element does not fail the whole
        // list.
        assertEquals(Arrays.asList(1L, null, 3L), json.mapLongArray("numbers"));
        assertEquals(Arrays.asList("a", "b"), json.mapTextArray("/case/tags"));
        // A null value gives an empty list, while a non-array value (next line) throws.
        assertEquals(List.of(), json.mapTextArray("none"));
        assertThrows(IllegalArgumentException.class, () -> json.mapLongArray("count"));

        assertEquals(List.of("a", "b"), json.retrieve("/case/tags").stream().map(JsonNodeWrapper::asText)
                .collect(Collectors.toList()));
        // A scalar root counts as empty.
        assertTrue(new JsonNodeWrapper("\"text\"").isEmpty());
        assertTrue(JsonNodeWrapper.EMPTY.isEmpty());
        JsonNodeWrapper copy = new JsonNodeWrapper(json);
        assertEquals(json.toString(), copy.toString());
        // The copy has the same content but a different root node.
        assertFalse(copy.getRoot() == json.getRoot());
        // The cast selects the JsonNode constructor, which rejects null.
        assertThrows(IllegalArgumentException.class, () -> new JsonNodeWrapper((com.fasterxml.jackson.databind.JsonNode) null));
    }
}
