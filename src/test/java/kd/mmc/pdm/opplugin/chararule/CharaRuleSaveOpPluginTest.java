/*
 * Saves the new characteristic rules of the data file through CharaRuleSaveOpPlugin alone. It then
 * reads the stored records 1 to 3 back to check how formula and formulaalias are set.
 */
package kd.mmc.pdm.opplugin.chararule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.TestHost;
import kd.bos.dataentity.entity.DynamicObject;

class CharaRuleSaveOpPluginTest {

    @Test
    void saveEndsTheFormulaWithSemicolonAndCopiesItToTheAlias() {
        TestHost.load("j02-chararule.json");
        TestHost.run("pdm_chararule", "save", TestHost.fresh("pdm_chararule"), List.of(CharaRuleSaveOpPlugin.class));
        DynamicObject open = TestHost.stored("pdm_chararule", 1L);
        // A formula without a final semicolon gets one, and the alias takes the whole formula.
        assertEquals("color=\"red\";", open.getString("formula"));
        assertEquals("color=\"red\";", open.getString("formulaalias"));
        DynamicObject ended = TestHost.stored("pdm_chararule", 2L);
        // This formula already ends with a semicolon, and the stored alias differs from it, so no
        // copy is made here.
        assertEquals("size=1;", ended.getString("formula"));
        assertEquals("Size=1;", ended.getString("formulaalias"));
        DynamicObject empty = TestHost.stored("pdm_chararule", 3L);
        // An empty formula stays empty and no alias property is set.
        assertEquals("", empty.getString("formula"));
        assertFalse(empty.containsProperty("formulaalias"));
    }
}
