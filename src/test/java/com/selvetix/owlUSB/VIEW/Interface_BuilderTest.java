/*
 * Drives the three views that Interface_Builder builds, with every call made on the JavaFX thread.
 * All views go into one shared stage: the first show creates and shows it, and later calls only
 * replace its scene, so the tests can run in either order. Headers and contents are read from the
 * static SceneHeader and MainContent panes that each CreateScene fills.
 */
package com.selvetix.owlUSB.VIEW;

import static com.selvetix.owlUSB.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class Interface_BuilderTest {
    /**
     * Created on the first show and reused after that.
     */
    static Stage S;

    /** Opens the view on one stage, as InterfaceCore does for the first and the menu for later ones. */
    static void show(String Mode) throws Exception {
        onFx(() -> {
            if (S == null) {
                S = new Stage();
                S.setScene(Interface_Builder.CreateScene(S, Mode));
                S.show();
            } else {
                S.setScene(Interface_Builder.CreateScene(S, Mode));
            }
            return null;
        });
    }

    static String Header() throws Exception {
        // The header's title is its second child.
        return onFx(() -> ((Label) Interface_Builder.SceneHeader.getChildren().get(1)).getText());
    }

    static Node Content(int i) throws Exception {
        return onFx(() -> Interface_Builder.MainContent.getChildren().get(i));
    }

    @Test
    void menuButtonsSwitchBetweenTheThreeViews() throws Exception {
        show("Live");
        assertEquals("Live Usage", Header());
        assertEquals("Searching for OWL+USB", onFx(() -> Interface_Builder.USBConnStatus.getText()));
        // In the live view, the chart is the fifth item of the content.
        assertTrue(Content(4) instanceof LineChart);

        // fire runs the button's handler on the FX thread, so the header read next already shows
        // the new view.
        onFx(() -> { Interface_Builder.GraphsButton.fire(); return null; });
        assertEquals("History - 24 Hours", Header());
        assertTrue(Content(1) instanceof BarChart);

        onFx(() -> { Interface_Builder.OptionsButton.fire(); return null; });
        assertEquals("Configuration", Header());
        // The second column of the configuration content holds, in order, the voltage, power
        // factor and CO2 fields, then the currency and language boxes; the save button is at index
        // 6.
        VBox values = (VBox) ((HBox) Content(0)).getChildren().get(1);
        assertEquals("230", onFx(() -> ((TextField) values.getChildren().get(0)).getText()));

        onFx(() -> { Interface_Builder.MainButton.fire(); return null; });
        assertEquals("Live Usage", Header());

        // A history result that arrives once the user has left the historical view leaves the
        // live view as it is.
        new Interface_Builder().RcvMessage("HistData");
        assertTrue(Content(4) instanceof LineChart);
        assertFalse(Content(1) instanceof BarChart);
    }

    @Test
    @SuppressWarnings("unchecked")
    void saveSettingsStoresTheFieldsAndTheLanguageShowsInTheNextView() throws Exception {
        startSql(true);
        show("Conf");
        VBox values = (VBox) ((HBox) Content(0)).getChildren().get(1);
        TextField Volt = (TextField) values.getChildren().get(0);
        TextField PF = (TextField) values.getChildren().get(1);
        TextField CO2 = (TextField) values.getChildren().get(2);
        try {
            // Each number field first gets a valid value, then an edit with a stray letter. The
            // edit with the letter is refused, so 240 and 0.95 remain.
            onFx(() -> {
                Volt.setText("240");
                Volt.setText("24a");
                PF.setText("0.95");
                PF.setText("0.9x");
                CO2.setText("0.5");
                ((ComboBox<String>) values.getChildren().get(3)).setValue("EUR");
                ((ComboBox<String>) values.getChildren().get(4)).setValue("ES");
                return null;
            });
            assertEquals("240", Volt.getText());
            assertEquals("0.95", PF.getText());

            // The button is fired without waiting for its handler to return, so the test goes on
            // to poll for the alert and close it itself.
            Platform.runLater(() -> ((Button) values.getChildren().get(6)).fire());
            await(() -> Alert("Settings Saved.") != null);
            Stage A = Alert("Settings Saved.");
            onFx(() -> { A.close(); return null; });

            // Saving sets the CommonData settings and the language, and queues one Settings row
            // for each value; those rows are checked after flush.
            assertEquals(240, CommonData.Voltage);
            assertEquals(0.95f, CommonData.PowerFactor);
            assertEquals(0.5f, CommonData.GHGFactor);
            assertEquals("EUR", CommonData.CurrencyCode);
            assertEquals("ES", lang.GetLang());
            flush();
            assertEquals("240", rows("SELECT Value FROM Settings WHERE SettingName='Voltage'").get(0)[0]);
            assertEquals("0.95", rows("SELECT Value FROM Settings WHERE SettingName='Power_Factor'").get(0)[0]);
            assertEquals("0.5", rows("SELECT Value FROM Settings WHERE SettingName='GHG_Factor'").get(0)[0]);
            assertEquals("EUR", rows("SELECT Value FROM Settings WHERE SettingName='CurrencyCode'").get(0)[0]);
            assertEquals("ES", rows("SELECT Value FROM Settings WHERE SettingName='Lang'").get(0)[0]);

            // An emptied field is refused with an alert, and nothing changes.
            onFx(() -> { Volt.setText(""); return null; });
            // The empty voltage field makes the save show an alert instead.
            Platform.runLater(() -> ((Button) values.getChildren().get(6)).fire());
            await(() -> Alert("Please enter a number in each field.") != null);
            Stage E = Alert("Please enter a number in each field.");
            onFx(() -> { E.close(); return null; });
            // The voltage stays 240 after the refused save.
            assertEquals(240, CommonData.Voltage);

            show("Live");
            // The next view that is built uses the saved language.
            assertEquals("Consumo en Directo", Header());
        } finally {
            // Settings and language are static, so the defaults are put back for the other tests.
            CommonData.setSettings(230, "GBP", 0.125f, 1.0f, 0.46f, "EN");
        }
    }

    /** The alert with this text, while it shows. */
    static Stage Alert(String Text) {
        // The checked exception from onFx is wrapped so that this helper can be called inside
        // await's BooleanSupplier.
        try {
            // An alert window is one whose root is a DialogPane with this content text; the result
            // is null while none shows, so await keeps polling until it opens.
            return onFx(() -> Window.getWindows().stream()
                    .filter(W -> W.getScene().getRoot() instanceof DialogPane
                            && Text.equals(((DialogPane) W.getScene().getRoot()).getContentText()))
                    .map(W -> (Stage) W).findFirst().orElse(null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
