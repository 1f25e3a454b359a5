/*
 * Checks that switching to French changes translations and queues one setting update, and that an
 * unknown code is rejected with language and queue unchanged.
 */
package com.selvetix.owlUSB.VIEW;

import static org.junit.jupiter.api.Assertions.*;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.TestSupport;

import org.junit.jupiter.api.Test;

class langTest {

    @Test
    void setLangSwitchesPhrasesAndQueuesItsSetting() {
        TestSupport.init();
        try {
            lang.SetLang("FR");
            assertEquals("Moniteur d'Energie Domestique", lang.Translate("Title"));
            assertEquals("Langue", lang.Translate("Language"));
            assertEquals("UPDATE Settings SET Value='FR' WHERE SettingName = 'Lang'", CommonData.SQLQueue.get(0));

            // Records the queue size so the failed call can be shown to queue nothing.
            int queued = CommonData.SQLQueue.size();
            assertThrows(IllegalArgumentException.class, () -> lang.SetLang("XX"));
            assertEquals("FR", lang.GetLang());
            assertEquals(queued, CommonData.SQLQueue.size());
        } finally {
            // Restores English even if an assertion fails, since the language is static state.
            lang.SetLang("EN");
        }
        assertEquals("Home Energy Monitor", lang.Translate("Title"));
    }
}
