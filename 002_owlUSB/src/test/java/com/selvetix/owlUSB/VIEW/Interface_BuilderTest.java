package com.selvetix.owlUSB.VIEW;

import static com.selvetix.owlUSB.TestSupport.onFx;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class Interface_BuilderTest {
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
        assertTrue(Content(4) instanceof LineChart);

        onFx(() -> { Interface_Builder.GraphsButton.fire(); return null; });
        assertEquals("History - 24 Hours", Header());
        assertTrue(Content(1) instanceof BarChart);

        onFx(() -> { Interface_Builder.OptionsButton.fire(); return null; });
        assertEquals("Configuration", Header());
        VBox values = (VBox) ((HBox) Content(0)).getChildren().get(1);
        assertEquals("230", onFx(() -> ((TextField) values.getChildren().get(0)).getText()));

        onFx(() -> { Interface_Builder.MainButton.fire(); return null; });
        assertEquals("Live Usage", Header());
    }
}
