/*
 * Checks ObjectNodeWrapper, a fluent builder over a JSON object. Each put variant has its own rule
 * for null, blank and default values. merge replaces whole top-level values, and remove deletes
 * keys. Every call returns the wrapper, so the calls chain. The expected JSON shows that keys keep
 * insertion order after the keys already parsed from the starting text.
 */
package com.wellerix.cops.ise.utils.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ObjectNodeWrapperTest {

    @Test
    void putVariantsFollowTheirNullAndBlankRules() throws Exception {
        // The rules the expected text below pins down: put with a null String writes JSON null.
        // put with a default writes the default. putIfNotNull with null leaves the existing "keep"
        // as 1. putIfNotBlank skips whitespace-only text but keeps padding. putOrNull turns ""
        // into null. A null collection becomes [].
        ObjectNodeWrapper wrapper = new ObjectNodeWrapper("{\"keep\":1}")
                .put("s", "text").put("i", 1).put("l", 2L).put("d", 1.5).put("b", true)
                .put("dec", new BigDecimal("1.25")).put("nested", new JsonNodeWrapper("{\"x\":1}"))
                .put("n", (String) null)
                .put("dflt", null, "fallback")
                .putIfNotNull("keep", null)
                .putIfNotBlank("blank", "  ").putIfNotBlank("padded", " v ")
                .putOrNull("empty", "").putOrNull("set", "x")
                .putCollectionAsArray("list", Arrays.asList("a", 2, 3L, false, null))
                .putCollectionAsArray("nothing", null);

        assertEquals("{\"keep\":1,\"s\":\"text\",\"i\":1,\"l\":2,\"d\":1.5,\"b\":true,\"dec\":1.25,"
                + "\"nested\":{\"x\":1},\"n\":null,\"dflt\":\"fallback\",\"padded\":\" v \",\"empty\":null,"
                + "\"set\":\"x\",\"list\":[\"a\",2,3,false,null],\"nothing\":[]}", wrapper.toString());
        // A null default is rejected rather than written as null.
        assertThrows(IllegalArgumentException.class, () -> wrapper.put("k", "v", null));
        // A root that is not an object is rejected by the constructor.
        assertThrows(IllegalArgumentException.class, () -> new ObjectNodeWrapper("[1]"));
        assertEquals("[]", JsonHelper.getCollectionAsArrayNode(Collections.emptyList()).toString());
    }

    @Test
    void mergesShallowlyAndRemovesKeys() throws Exception {
        ObjectNodeWrapper target = new ObjectNodeWrapper("{\"a\":{\"x\":1},\"b\":1,\"c\":2,\"d\":3}");
        // The copy is taken before the changes and must stay unchanged.
        ObjectNodeWrapper copy = new ObjectNodeWrapper(target);

        // The merge is shallow: "a" is replaced as a whole, so its "x" is lost. remove takes
        // several keys at once, and with no keys it changes nothing.
        target.merge(new ObjectNodeWrapper("{\"a\":{\"y\":2},\"e\":null}")).remove("b", "c").remove("d").remove();

        assertEquals("{\"a\":{\"y\":2},\"e\":null}", target.toString());
        assertEquals("{\"a\":{\"x\":1},\"b\":1,\"c\":2,\"d\":3}", copy.toString());
    }
}
