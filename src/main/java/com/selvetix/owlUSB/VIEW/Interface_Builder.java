/*
 * Builds the JavaFX window and swaps its content among a live monitor, a historical bar chart and
 * a settings form, all held in static fields. On its first call, CreateScene creates the header,
 * the navigation column and the status bar. On every call it rebuilds only MainContent for the
 * requested mode and then reuses the stage's existing scene. The navigation buttons call
 * CreateScene again. RcvMessage receives string messages and posts status, graph and label updates
 * to the FX thread. Settings are written to CommonData and queued as SQL UPDATE strings on
 * CommonData.SQLQueue.
 */
package com.selvetix.owlUSB.VIEW;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.MODEL.Data_Live;
import com.selvetix.owlUSB.MODEL.Handler_CSV_EXPORT;
import com.selvetix.owlUSB.MODEL.Handler_GraphData;
import com.selvetix.owlUSB.MODEL.Main;

import java.awt.Toolkit;
import java.io.File;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.Axis;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Popup;
import javafx.stage.Stage;

/**
 * Apart from RcvMessage, every member is static, so the whole program shares one set of controls,
 * charts and axes; RcvMessage needs an instance but touches only static state.
 */
public class Interface_Builder {
	/**
	 * On the first CreateScene call this holds a new Scene; later calls reuse the stage's current
	 * scene and swap its root.
	 */
	static Scene scene;
	static Toolkit T = Toolkit.getDefaultToolkit();

	static VBox Frame = new VBox(1.0);
	static HBox Header = new HBox(1.0);
	static HBox Screen = new HBox(1.0);
	static VBox Menu = new VBox(40.0);
	static AnchorPane Content = new AnchorPane();

	static Button MainButton;
	static Button GraphsButton;
	static Button OptionsButton;
	static Button ExitButton;

	static Label USBConnStatus;
	static Label Status;

	/**
	 * The two axes are created once and handed to every LineChart that GenerateLiveContent builds,
	 * so their label, bounds and tick formatter carry over from one build to the next.
	 */
	static LineChart<String, Number> LiveGraph;
	static NumberAxis LiveYAxis = new NumberAxis();
	static CategoryAxis LiveXAxis = new CategoryAxis();
	/**
	 * Set to "Live", "Options" or "Hist" by the matching Generate method; ReloadLiveGraph and the
	 * HistData message check it so that background updates only redraw the view on screen.
	 */
	private static String ViewMode;

	/**
	 * These value labels are created once and re-added to each new live layout, so text written by
	 * ReloadLiveLabels survives navigation; the currency symbol in CurrCOST's first text is read
	 * when the class loads.
	 */
	private static Label CurrELEC = new Label("00.00kw");
	private static Label CurrCOST = new Label(CommonData.GetCurrencyMajor() + "0.00 /hr");
	private static Label CurrCO2 = new Label("0.00kg /hr");

	static Button EnergyLive;
	static Button CostLive;

	/**
	 * One of "1D", "1W", "1M" or "1Y", set by the span buttons and passed to ProcessResults and
	 * RequestHistory; it is never reset, so a rebuilt historical view opens on the last span
	 * chosen.
	 */
	static String SpanSelected = "1D";
	static BarChart<String, Number> HistGraph;
	static Button Day;
	static Button Week;
	static Button Month;
	static Button Year;
	static Button Energy;
	static Button Cost;

	/**
	 * A single popup created in initialiseMenu; GenerateHistContent replaces its content, and the
	 * navigation handlers hide it before switching views.
	 */
	static Popup CSVDialog;

	private static TextField VoltSet;
	private static TextField Co2Set;
	private static TextField PowerfSet;
	private static ComboBox currencyComboBox;
	private static ComboBox LangSet;
	static VBox SceneVBox;
	static AnchorPane SceneContent;
	static HBox SceneHeader;
	static VBox SceneMenu;
	static AnchorPane MainContent;
	static AnchorPane StatusBar;
	/**
	 * True until the first CreateScene call finishes; it decides both whether the shared chrome is
	 * built and whether a new Scene is made or the stage's scene is reused.
	 */
	static Boolean FirstCreate = true;

	/**
	 * When FirstCreate is false, S must already show a scene, because its root is swapped with
	 * setRoot. The mode content is generated after the shared chrome exists, since the Generate
	 * methods replace header child 1 and change the menu button graphics.
	 */
	public static Scene CreateScene(Stage S, String Mode) {
		SceneVBox = new VBox();
		SceneVBox.setPrefSize(640, 400);
		SceneContent = new AnchorPane();
		// -1 is Region.USE_COMPUTED_SIZE, so the pane's maximum size follows its content instead
		// of a fixed value.
		SceneContent.setMaxSize(-1, -1);
		SceneContent.setStyle("-fx-background-color: #FFFFFF");
		VBox.setVgrow(SceneContent, Priority.ALWAYS);

		if (FirstCreate) {
			initialiseHeader();
			initialiseMenu(S);
			initialiseStatusBar();
			MainContent = new AnchorPane();
			MainContent.setMaxSize(-1, -1);
			VBox.setVgrow(MainContent, Priority.ALWAYS);
			MainContent.setStyle("-fx-background-color: #FFFFFF");
			// The anchors keep the content clear of the shared chrome: a top of 98 sits below the
			// 97-high header and its 1-pixel border, a left of 100 clears the 99-wide menu, and a
			// bottom of 30 leaves room for the 30-high status bar.
			AnchorPane.setTopAnchor(MainContent, 98.0);
			AnchorPane.setLeftAnchor(MainContent, 100.0);
			AnchorPane.setBottomAnchor(MainContent, 30.0);
			AnchorPane.setRightAnchor(MainContent, 10.0);
		}

		// Any other mode string generates nothing, and the previous MainContent is shown again.
		if (Mode == "Live") {
			GenerateLiveContent();
		} else if (Mode == "Hist") {
			GenerateHistContent();
		} else if (Mode == "Conf") {
			GenerateOptionsContent();
		}

		SceneContent.getChildren().clear();
		// The header, menu, content and status bar nodes are shared across calls; adding them to
		// this new pane takes them out of the previous SceneContent, because a JavaFX node can
		// have only one parent.
		SceneContent.getChildren().addAll(SceneHeader, SceneMenu, MainContent, StatusBar);
		SceneVBox.getChildren().add(SceneContent);

		// Reusing the scene and replacing its root keeps the same Scene object, so the callers'
		// S.setScene with the returned value leaves the window as it is.
		if (!FirstCreate) {
			scene = S.getScene();
			scene.setRoot(SceneVBox);
		} else {
			scene = new Scene(SceneVBox);
		}

		try {
			// The stylesheet path is relative to the working directory; on a malformed URL the
			// stack trace is printed and the scene is returned without it.
			scene.getStylesheets().add(new File("Style.css").toURI().toURL().toExternalForm());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		FirstCreate = false;

		return scene;
	}

	/**
	 * Handlers built here capture the stage S and rebuild through CreateScene. The Graphs handler
	 * does not hide CSVDialog, so an open export popup stays visible when switching to the
	 * historical view, whose build then replaces the popup's row.
	 */
	private static void initialiseMenu(Stage S) {
		// The popup is created here, once, and is filled by every later GenerateHistContent call.
		CSVDialog = new Popup();

		/** Setup Menu Items */
		// Images
		Image iMonitor = new Image("res/Monitr.png");
		Image iGraphs = new Image("res/Historicals.png");
		Image iConfig = new Image("res/Settings.png");
		Image iClose = new Image("res/Close.png");

		// Navigation Pane
		SceneMenu = new VBox(40.0);
		SceneMenu.setLayoutY(98);
		// A width of 99 matches the left anchor of 100 that MainContent uses, so the two panes
		// meet at the menu's right border.
		SceneMenu.setPrefSize(99, 270);
		SceneMenu.setAlignment(Pos.CENTER);
		AnchorPane.setTopAnchor(SceneMenu, 98.0);
		AnchorPane.setLeftAnchor(SceneMenu, 0.0);
		AnchorPane.setBottomAnchor(SceneMenu, 30.0);

		// Options Button
		OptionsButton = new Button("", new ImageView(iConfig));
		OptionsButton.setStyle("-fx-background-color: transparent;");
		OptionsButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The popup is a separate window, so changing the scene root would not remove it;
				// it is hidden explicitly before switching views.
				if (CSVDialog.isShowing()) {
					CSVDialog.hide();
				}
				S.setScene(CreateScene(S, "Conf"));
			}
		});

		// Graphs Button
		GraphsButton = new Button("", new ImageView(iGraphs));
		GraphsButton.setStyle("-fx-background-color: transparent;");
		GraphsButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				S.setScene(CreateScene(S, "Hist"));
			}
		});

		// Main Button
		MainButton = new Button("", new ImageView(iMonitor));
		MainButton.setStyle("-fx-background-color: transparent;");
		MainButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (CSVDialog.isShowing()) {
					CSVDialog.hide();
				}
				S.setScene(CreateScene(S, "Live"));
			}
		});

		// Exit Button
		ExitButton = new Button("", new ImageView(iClose));
		ExitButton.setStyle("-fx-background-color: transparent;");
		ExitButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Main.close();
			}
		});

		// Add To Navigation Menu Bar
		SceneMenu.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #DDDDDD; -fx-border-width: 0 1 0 0");
		// The buttons stack top to bottom in the order they are added: monitor, graphs, settings.
		SceneMenu.getChildren().add(MainButton);
		SceneMenu.getChildren().add(GraphsButton);
		SceneMenu.getChildren().add(OptionsButton);
	}

	private static void initialiseHeader() {
		// Header Pane
		SceneHeader = new HBox();
		SceneHeader.setPrefSize(640, 97);
		SceneHeader.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #DDDDDD; -fx-border-width: 0 0 1 0");
		SceneHeader.setAlignment(Pos.CENTER_LEFT);
		AnchorPane.setTopAnchor(SceneHeader, 0.0);
		AnchorPane.setLeftAnchor(SceneHeader, 0.0);
		AnchorPane.setRightAnchor(SceneHeader, 0.0);
		// Icon
		ImageView IV = new ImageView(new Image("res/Header.png"));
		IV.setFitWidth(97);
		IV.setFitHeight(97);
		// Label
		Label Title = new Label(" ");
		Title.setFont(Font.font("Arial", 50));

		SceneHeader.getChildren().addAll(IV, Title);
	}

	/**
	 * The left-side labels sit at fixed offsets: the caption at 5 and the connection state at 90.
	 * Status is anchored to the right edge. Both dynamic labels start with the translated "Search"
	 * and "Ready" texts.
	 */
	private static void initialiseStatusBar() {
		StatusBar = new AnchorPane();
		AnchorPane.setBottomAnchor(StatusBar, 0.0);
		AnchorPane.setLeftAnchor(StatusBar, 0.0);
		AnchorPane.setRightAnchor(StatusBar, 0.0);
		StatusBar.setPrefHeight(30);
		StatusBar.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #DDDDDD; -fx-border-width: 1 0 0 0");

		Label USBLabel = new Label("OWL+USB:");
		USBConnStatus = new Label(lang.Translate("Search"));
		Status = new Label(lang.Translate("Ready"));

		AnchorPane.setBottomAnchor(USBLabel, 3.0);
		AnchorPane.setTopAnchor(USBLabel, 3.0);
		AnchorPane.setLeftAnchor(USBLabel, 5.0);

		AnchorPane.setBottomAnchor(Status, 3.0);
		AnchorPane.setTopAnchor(Status, 3.0);
		AnchorPane.setRightAnchor(Status, 5.0);

		AnchorPane.setBottomAnchor(USBConnStatus, 3.0);
		AnchorPane.setTopAnchor(USBConnStatus, 3.0);
		AnchorPane.setLeftAnchor(USBConnStatus, 90.0);

		StatusBar.getChildren().addAll(USBLabel, USBConnStatus, Status);
	}

	/**
	 * Stacks rows by top anchor: icons at 30, captions at 40, current values at 100, mode buttons
	 * at 180, and the chart from 210 down to 10 above the bottom. It then fills the chart through
	 * ReloadLiveGraph.
	 */
	private static void GenerateLiveContent() {
		ViewMode = "Live";
		MainButton.setGraphic(new ImageView(new Image("res/Monitr_SELECTED.png")));
		GraphsButton.setGraphic(new ImageView(new Image("res/Historicals.png")));
		OptionsButton.setGraphic(new ImageView(new Image("res/Settings.png")));
		MainContent.getChildren().clear();
		Label Title = new Label(lang.Translate("LiveHeader"));
		Title.setFont(Font.font("Arial", 50));
		// Replaces the header's title slot; this relies on the placeholder added by
		// initialiseHeader.
		SceneHeader.getChildren().set(1, Title);

		Image iELEC = new Image("res/ELEC.png");
		Image iCOST = new Image("res/COST.png");
		Image iCO2 = new Image("res/CO2.png");

		HBox H = new HBox(25.0);

		ImageView I_Watts = new ImageView(iELEC);
		ImageView I_Cost = new ImageView(iCOST);
		ImageView I_GHG = new ImageView(iCO2);

		AnchorPane.setTopAnchor(H, 30.0);
		AnchorPane.setLeftAnchor(H, 0.0);
		AnchorPane.setRightAnchor(H, 0.0);

		H.setAlignment(Pos.CENTER);
		H.setLayoutY(30);
		H.getChildren().addAll(I_Watts, I_Cost, I_GHG);

		HBox H2 = new HBox(25.0);

		Label LblELEC = new Label(lang.Translate("CurEnergy"));
		Label LblCOST = new Label(lang.Translate("CurCost"));
		Label LblCO2 = new Label(lang.Translate("CurCO2"));
		LblELEC.setMinWidth(290);
		LblCOST.setMinWidth(290);
		LblCO2.setMinWidth(290);
		LblELEC.setFont(Font.font("Arial", 20));
		LblCOST.setFont(Font.font("Arial", 20));
		LblCO2.setFont(Font.font("Arial", 20));
		LblELEC.setAlignment(Pos.CENTER);
		LblCOST.setAlignment(Pos.CENTER);
		LblCO2.setAlignment(Pos.CENTER);

		H2.getChildren().addAll(LblELEC, LblCOST, LblCO2);
		H2.setAlignment(Pos.CENTER);
		AnchorPane.setTopAnchor(H2, 40.0);
		AnchorPane.setLeftAnchor(H2, 0.0);
		AnchorPane.setRightAnchor(H2, 0.0);

		// A minimum width of 290 on each value label matches the captions above, so the three
		// columns line up.
		CurrELEC.setMinWidth(290);
		CurrCOST.setMinWidth(290);
		CurrCO2.setMinWidth(290);
		CurrELEC.setFont(Font.font("Arial", 35));
		CurrCOST.setFont(Font.font("Arial", 35));
		CurrCO2.setFont(Font.font("Arial", 35));
		CurrELEC.setAlignment(Pos.CENTER_RIGHT);
		CurrCOST.setAlignment(Pos.CENTER_RIGHT);
		CurrCO2.setAlignment(Pos.CENTER_RIGHT);

		HBox H3 = new HBox(25.0);

		H3.getChildren().addAll(CurrELEC, CurrCOST, CurrCO2);
		H3.setAlignment(Pos.CENTER);
		H3.setLayoutY(100.0);
		AnchorPane.setTopAnchor(H3, 100.0);
		AnchorPane.setLeftAnchor(H3, -20.0);
		AnchorPane.setRightAnchor(H3, 0.0);
		H3.setLayoutX(-15);

		HBox ModeBox = new HBox(1.5);

		EnergyLive = new Button(lang.Translate("Energy"));
		Label Mode = new Label(lang.Translate("Mode"));
		Mode.setFont(Font.font("Arial", 18));

		// The Energy and Cost buttons write CommonData.ViewingMode, which the historical view also
		// reads, so the choice carries over between views.
		EnergyLive.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				CommonData.ViewingMode = "Energy";
				ReloadLiveGraph();
			}

		});

		CostLive = new Button(lang.Translate("Cost"));
		CostLive.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				CommonData.ViewingMode = "Cost";
				ReloadLiveGraph();
			}

		});

		ModeBox.getChildren().addAll(Mode, EnergyLive, CostLive);
		ModeBox.setLayoutY(100.0);
		ModeBox.setAlignment(Pos.CENTER);
		AnchorPane.setTopAnchor(ModeBox, 180.0);
		AnchorPane.setLeftAnchor(ModeBox, 0.0);
		AnchorPane.setRightAnchor(ModeBox, 0.0);

		LiveYAxis.setLabel("KW");
		LiveYAxis.setLayoutY(10);
		LiveYAxis.setUpperBound(9);

		// GenerateLiveXAxis resets the shared category axis to a single "Waiting" category before
		// the new chart is built.
		LiveGraph = new LineChart<String, Number>(GenerateLiveXAxis(), LiveYAxis);
		LiveGraph.setPrefSize(540, 235);

		AnchorPane.setBottomAnchor(LiveGraph, 10.0);
		AnchorPane.setTopAnchor(LiveGraph, 210.0);
		AnchorPane.setLeftAnchor(LiveGraph, 0.0);
		AnchorPane.setRightAnchor(LiveGraph, 0.0);

		MainContent.getChildren().addAll(H, H2, H3, ModeBox, LiveGraph);
		ReloadLiveGraph();
	}

	/**
	 * Called when the live view is built and on each LiveData message. It does nothing unless the
	 * live view is current. In that case it takes the series from Handler_GraphData.ProcessLive,
	 * then sets the axis label, the tick formatter and the disabled state of the two mode buttons
	 * from CommonData.ViewingMode.
	 */
	public static void ReloadLiveGraph() {
		if (CommonData.LiveQueue.size() != 0) {
			// Once readings exist, the category axis ranges itself from the series instead of
			// keeping the fixed "Waiting" category.
			LiveXAxis.setAutoRanging(true);
		}
		if (ViewMode == "Live") {
			ObservableList<Series<String, Number>> OD = Handler_GraphData.ProcessLive();
			if (CommonData.ViewingMode == "Cost") {
				CostLive.setDisable(true);
				EnergyLive.setDisable(false);
				LiveYAxis.setLabel(lang.Translate("Cost"));
				LiveYAxis.setUpperBound(LiveYAxis.upperBoundProperty().doubleValue() - 1);
				LiveYAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(LiveYAxis) {
					public String toString(Number object) {
						// Prefixes the currency symbol and shows three decimals, e.g. a tick at
						// 0.125 prints as the symbol followed by 0.125.
						return String.format(CommonData.GetCurrencyMajor() + "%1$.3f", object);
					}
				});
			} else {
				EnergyLive.setDisable(true);
				CostLive.setDisable(false);
				LiveYAxis.setLabel("KW");
				LiveYAxis.setUpperBound(9);
				LiveYAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(LiveYAxis) {
					public String toString(Number object) {
						// Width 2 with three decimals, e.g. 1.5 prints as 1.500.
						return String.format("%1$2.3f", object);
					}
				});
				// Finds the highest Watts in the queue, with the first entry seeding Max. If that
				// peak is under 1000, the axis is relabelled Watts and each tick is multiplied by
				// 1000, e.g. a tick at 0.45 prints as 450.
				if (CommonData.LiveQueue.size() > 0) {
					Data_Live Max = null;
					for (Data_Live LD : CommonData.LiveQueue) {
						if (Max == null) {
							Max = LD;
						}
						if (LD.Watts > Max.Watts) {
							Max = LD;
						}
					}
					if (Max.Watts < 1000) {
						LiveYAxis.setLabel("Watts");
						LiveYAxis.setUpperBound(9);
						LiveYAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(LiveYAxis) {
							public String toString(Number object) {
								return new DecimalFormat("###").format(object.floatValue() * 1000);
							}
						});
					}
				}
			}
			// Animation is switched off so that each refresh replaces the lines without animated
			// transitions.
			LiveGraph.setAnimated(false);
			LiveGraph.setData(OD);
		}
	}

	private static Axis<String> GenerateLiveXAxis() {
		/** Modify X Axis */
		ArrayList<String> list = new ArrayList<String>();
		if (list.size() == 0) {
			list.add(lang.Translate("Waiting"));
		}
		final ObservableList<String> O = FXCollections.observableList(list);
		try {
			// If setCategories throws IllegalArgumentException, the exception is ignored and the
			// shared axis is returned as it stands.
			LiveXAxis.setCategories(O);
		} catch (IllegalArgumentException e) {
		}
		return LiveXAxis;
	}

	/**
	 * Reads the newest reading, the last entry of LiveQueue, so the queue must hold at least one
	 * entry; it is only called after a LiveData message. CO2 is Watts times GHGFactor divided by
	 * 1000, e.g. 500 W at 0.5 gives 0.25kg /hr.
	 */
	private static void ReloadLiveLabels() {
		Data_Live Last = CommonData.LiveQueue.get(CommonData.LiveQueue.size() - 1);
		float Watts = (float) Last.Watts;
		float Cost = Last.Cost;
		float GHG = (float) (Last.Watts * CommonData.GHGFactor);
		GHG = GHG / 1000;
		DecimalFormat df = new DecimalFormat("##.##");
		// CEILING rounds up at two decimals, so 1234 W shows as 1.24kw, while exactly 1000 W still
		// takes the watts branch and shows as 1000w.
		df.setRoundingMode(RoundingMode.CEILING);
		DecimalFormat df2 = new DecimalFormat("###");
		if (Watts > 1000) {
			CurrELEC.setText(df.format(Watts / 1000) + "kw");
		} else {
			CurrELEC.setText(df2.format(Watts) + "w");
		}
		// Costs above 0.99 show in major units, e.g. 1.50 prints as the symbol followed by 1.5,
		// because "##.##" drops trailing zeros. Smaller costs are scaled by 100 and shown in minor
		// units, e.g. 0.256 prints as 25.6 followed by the minor symbol.
		if (Cost > 0.99) {
			CurrCOST.setText(CommonData.GetCurrencyMajor() + df.format(Cost) + " /hr");
		} else {
			CurrCOST.setText(df.format(Cost * 100) + CommonData.GetCurrencyMinor() + " /hr");
		}

		CurrCO2.setText(new DecimalFormat("#.###").format(GHG) + "kg /hr");
	}

	/**
	 * Builds two columns that pair by insertion order, labels right-aligned and fields
	 * left-aligned, each row with a minimum height of 25 so they line up. The value column holds
	 * one extra child, the import button, so the blank SaveLabel sits beside the import button and
	 * the save button has no label partner.
	 */
	private static void GenerateOptionsContent() {
		ViewMode = "Options";
		MainButton.setGraphic(new ImageView(new Image("res/Monitr.png")));
		GraphsButton.setGraphic(new ImageView(new Image("res/Historicals.png")));
		OptionsButton.setGraphic(new ImageView(new Image("res/Settings_SELECTED.png")));
		MainContent.getChildren().clear();
		Label Title = new Label(lang.Translate("Configuration"));
		Title.setFont(Font.font("Arial", 50));
		SceneHeader.getChildren().set(1, Title);

		HBox SettingsContent = new HBox(10.0);
		AnchorPane.setTopAnchor(SettingsContent, 40.0);
		AnchorPane.setBottomAnchor(SettingsContent, 10.0);
		AnchorPane.setLeftAnchor(SettingsContent, 0.0);
		AnchorPane.setRightAnchor(SettingsContent, 0.0);
		SettingsContent.setAlignment(Pos.TOP_CENTER);

		VBox SettingsLabels = new VBox(20.0);
		SettingsLabels.setAlignment(Pos.TOP_RIGHT);

		VBox SettingsValues = new VBox(20.0);
		SettingsValues.setAlignment(Pos.TOP_LEFT);

		// Voltage Settings
		Label VoltLabel = new Label(lang.Translate("VoltSet"));
		VoltLabel.setFont(Font.font("Arial", 20));
		VoltLabel.setMinHeight(25);
		VoltLabel.setAlignment(Pos.TOP_RIGHT);

		VoltSet = new TextField();
		VoltSet.setText(Integer.toString(CommonData.Voltage));
		VoltSet.setMinHeight(25);
		VoltSet.setAlignment(Pos.TOP_LEFT);
		VoltSet.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Accepts only digits, including an empty field, which FinaliseSettings refuses.
				if (!newValue.matches("^\\d*$")) {
					VoltSet.setText(oldValue);
				}
			}
		});

		SettingsLabels.getChildren().add(VoltLabel);
		SettingsValues.getChildren().add(VoltSet);

		// Power Factor Settings
		Label PowerfLabel = new Label(lang.Translate("PFSet"));
		PowerfLabel.setFont(Font.font("Arial", 20));
		PowerfLabel.setMinHeight(25);
		PowerfLabel.setAlignment(Pos.TOP_RIGHT);

		PowerfSet = new TextField();
		// %.02f uses the default locale, which may give a comma, e.g. 0,95; replacing it with a
		// dot lets the text pass the field filter and Float.parseFloat.
		PowerfSet.setText(String.format("%.02f", CommonData.PowerFactor));
		PowerfSet.setText(PowerfSet.getText().replace(',', '.'));
		PowerfSet.setMinHeight(25);
		PowerfSet.setAlignment(Pos.TOP_LEFT);
		PowerfSet.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Allows digits with at most one dot, including "", "." and "5.". A rejected edit
				// restores the old text. "." and "" then fail to parse in FinaliseSettings, while
				// "5." parses as 5.0.
				if (!newValue.matches("^\\d*(\\.\\d*)?$")) {
					PowerfSet.setText(oldValue);
				}
			}
		});

		SettingsLabels.getChildren().add(PowerfLabel);
		SettingsValues.getChildren().add(PowerfSet);

		// GHG Factor Settings
		Label Co2Label = new Label(lang.Translate("CO2Set"));
		Co2Label.setFont(Font.font("Arial", 20));
		Co2Label.setMinHeight(25);
		Co2Label.setAlignment(Pos.TOP_RIGHT);

		Co2Set = new TextField();
		Co2Set.setText(String.format("%.02f", CommonData.GHGFactor));
		Co2Set.setText(Co2Set.getText().replace(',', '.'));
		Co2Set.setMinHeight(25);
		Co2Set.setAlignment(Pos.TOP_LEFT);
		Co2Set.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("^\\d*(\\.\\d*)?$")) {
					Co2Set.setText(oldValue);
				}
			}
		});

		SettingsLabels.getChildren().add(Co2Label);
		SettingsValues.getChildren().add(Co2Set);

		ObservableList<String> options = FXCollections.observableArrayList("AUD", // Australia
				"EUR", // Europe
				"GBP", // UK
				"USD", // US
				"ZAR"); // South Africa

		currencyComboBox = new ComboBox(options);
		currencyComboBox.setValue(CommonData.CurrencyCode);
		currencyComboBox.setMinHeight(25);

		ObservableList<String> options2 = FXCollections.observableArrayList("EN", "ES", "FR");

		LangSet = new ComboBox(options2);
		// The language box starts on the code from lang.GetLang(); the choices are EN, ES and FR.
		LangSet.setValue(lang.GetLang());
		LangSet.setMinHeight(25);

		Label currencyLabel = new Label(lang.Translate("Currency"));
		currencyLabel.setFont(Font.font("Arial", 20));
		currencyLabel.setMinHeight(25);
		currencyLabel.setAlignment(Pos.TOP_RIGHT);

		SettingsLabels.getChildren().add(currencyLabel);
		SettingsValues.getChildren().add(currencyComboBox);

		Label langLabel = new Label(lang.Translate("Language"));
		langLabel.setFont(Font.font("Arial", 20));
		langLabel.setMinHeight(25);
		langLabel.setAlignment(Pos.TOP_RIGHT);

		SettingsLabels.getChildren().add(langLabel);
		SettingsValues.getChildren().add(LangSet);

		// Sends "StartImport" followed by the chosen path through CommonData.SendMsg; RcvMessage
		// writes the Importing and ImportComplete messages into the same Status label.
		Button IMPORTButton = new Button(lang.Translate("Import"));
		IMPORTButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();

				// Set the title of the FileChooser
				fileChooser.setTitle("Select Old Software Database File");

				// The old software's folder, where it exists on this machine.
				File OldData = new File("C:\\programdata\\2SE");
				if (OldData.isDirectory()) {
					fileChooser.setInitialDirectory(OldData);
				}

				// Provide your Stage object to show the FileChooser
				File file = fileChooser.showOpenDialog(SceneContent.getScene().getWindow());

				// Check if user selected a file or cancelled the file chooser
				// window
				if (file != null) {
					Status.setText("Import in progress - please wait...");
					CommonData.SendMsg("StartImport" + file.getPath());
				}
			}

		});

		SettingsValues.getChildren().add(IMPORTButton);

		// Save Settings Button
		Label SaveLabel = new Label(" ");
		SaveLabel.setFont(Font.font("Arial", 20));
		Button SaveSettingsButton = new Button(lang.Translate("SaveSettings"));
		SaveSettingsButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FinaliseSettings();
			}
		});

		SettingsLabels.getChildren().add(SaveLabel);
		SettingsValues.getChildren().add(SaveSettingsButton);

		SettingsContent.getChildren().addAll(SettingsLabels, SettingsValues);

		MainContent.getChildren().addAll(SettingsContent);
	}

	/**
	 * Stores the values typed in the settings fields; the stored tariff rate is kept. A field that
	 * holds no number gives an error alert and nothing is saved.
	 * Each UPDATE is inserted at index 0 of SQLQueue, so these statements sit at the front in
	 * reverse order of creation, with the GHG factor first. Language goes to setSettings, but no
	 * UPDATE is queued for it here.
	 */
	public static void FinaliseSettings() {
		try {
			// All three numbers are parsed before setSettings is called, so a failure in any field
			// leaves CommonData unchanged and queues no SQL.
			CommonData.setSettings(Integer.parseInt(VoltSet.getText()), currencyComboBox.getValue().toString(),
					CommonData.TariffRate, Float.parseFloat(PowerfSet.getText()), Float.parseFloat(Co2Set.getText()),
					LangSet.getValue().toString());
		} catch (NumberFormatException e) {
			Alert A = new Alert(Alert.AlertType.ERROR, "Please enter a number in each field.", ButtonType.OK);
			A.show();
			return;
		}
		// The values are read back from CommonData after setSettings, so each UPDATE carries what
		// setSettings stored rather than the raw field text.
		String SQL = "UPDATE Settings " + "SET Value='" + CommonData.Voltage + "' WHERE SettingName = 'Voltage'";
		CommonData.SQLQueue.add(0, SQL);

		SQL = "UPDATE Settings " + "SET Value ='" + CommonData.CurrencyCode + "' WHERE SettingName = 'CurrencyCode'";
		CommonData.SQLQueue.add(0, SQL);

		SQL = "UPDATE Settings " + "SET Value ='" + CommonData.TariffRate + "' WHERE SettingName = 'TariffRate'";
		CommonData.SQLQueue.add(0, SQL);

		SQL = "UPDATE Settings " + "SET Value ='" + CommonData.PowerFactor + "' WHERE SettingName = 'Power_Factor'";
		CommonData.SQLQueue.add(0, SQL);

		SQL = "UPDATE Settings " + "SET Value ='" + CommonData.GHGFactor + "' WHERE SettingName = 'GHG_Factor'";
		CommonData.SQLQueue.add(0, SQL);

		Alert alert = new Alert(Alert.AlertType.INFORMATION, "Settings Saved.", ButtonType.OK);
		alert.setHeaderText(null);
		alert.setTitle("Settings");
		// showAndWait blocks until the user closes the alert, whereas the error alert above uses
		// show and returns at once.
		alert.showAndWait();
	}

	/**
	 * Builds a toolbar row, GP, and a placeholder bar chart. MainContent must keep GP at index 0
	 * and the chart at index 1, because ReloadHistGraph replaces index 1. The span and mode
	 * buttons only record a choice; the chart changes when Reload is pressed.
	 */
	private static void GenerateHistContent() {
		MainContent.getChildren().clear();
		ViewMode = "Hist";
		MainButton.setGraphic(new ImageView(new Image("res/Monitr.png")));
		GraphsButton.setGraphic(new ImageView(new Image("res/Historicals_SELECTED.png")));
		OptionsButton.setGraphic(new ImageView(new Image("res/Settings.png")));
		Label Title = new Label(lang.Translate("HistHeader") + " " + lang.Translate("DayHeader"));
		Title.setFont(Font.font("Arial", 50));
		SceneHeader.getChildren().set(1, Title);

		HBox DateBox = new HBox(1.5);
		Label Date = new Label(lang.Translate("Date"));
		Date.setFont(Font.font("Arial", 18));
		DatePicker DP = new DatePicker();

		DP.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {

			}
		});
		// The picker opens on today's date unless an earlier Reload stored a date in
		// CommonData.DateSelected.
		DP.setValue(LocalDate.now());
		if (CommonData.DateSelected != null) {
			DP.setValue(CommonData.DateSelected);
		}
		DateBox.getChildren().addAll(Date, DP);

		HBox TimeBox = new HBox(1.5);
		Label Span = new Label(lang.Translate("Timespan"));
		Span.setFont(Font.font("Arial", 18));
		Day = new Button("24H");
		// Each span handler records its span and disables only its own button. A rebuilt view
		// starts with all buttons enabled until ReloadHistGraph disables the active one.
		Day.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				SpanSelected = "1D";
				Day.setDisable(true);
				Week.setDisable(false);
				Month.setDisable(false);
				Year.setDisable(false);
			}
		});
		Week = new Button("1W");
		Week.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				SpanSelected = "1W";
				Day.setDisable(false);
				Week.setDisable(true);
				Month.setDisable(false);
				Year.setDisable(false);
			}
		});
		Month = new Button("1M");
		Month.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				SpanSelected = "1M";
				Day.setDisable(false);
				Week.setDisable(false);
				Month.setDisable(true);
				Year.setDisable(false);
			}
		});
		Year = new Button(lang.Translate("YearButton"));
		Year.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				SpanSelected = "1Y";
				Day.setDisable(false);
				Week.setDisable(false);
				Month.setDisable(false);
				Year.setDisable(true);
			}
		});

		TimeBox.getChildren().addAll(Span, Day, Week, Month, Year);

		HBox ModeBox = new HBox(1.5);
		Energy = new Button(lang.Translate("Energy"));
		Label Mode = new Label(lang.Translate("Mode"));
		Mode.setFont(Font.font("Arial", 18));
		// The mode change takes effect in CommonData at once, but the bar chart keeps its old axis
		// until Reload.
		Energy.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				CommonData.ViewingMode = "Energy";
				Energy.setDisable(true);
				Cost.setDisable(false);
			}
		});

		Cost = new Button(lang.Translate("Cost"));
		Cost.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				CommonData.ViewingMode = "Cost";
				Energy.setDisable(false);
				Cost.setDisable(true);
			}
		});

		ModeBox.getChildren().addAll(Mode, Energy, Cost);

		HBox RegraphBox = new HBox(10.0);

		Button Regraph = new Button(lang.Translate("Reload"));
		Regraph.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Commits the span and date to CommonData, retitles the header (a year view also
				// shows the picked date's year in parentheses) and redraws.
				CommonData.Span = SpanSelected;
				String S = lang.Translate("HistHeader") + " ";
				if (SpanSelected == "1D") {
					Title.setText(S + lang.Translate("DayHeader"));
				}
				if (SpanSelected == "1W") {
					Title.setText(S + lang.Translate("WeekHeader"));
				}
				if (SpanSelected == "1M") {
					Title.setText(S + lang.Translate("MonthHeader"));
				}
				if (SpanSelected == "1Y") {
					Title.setText(S + lang.Translate("YearHeader") + " (" + DP.getValue().getYear() + ")");
				}
				CommonData.DateSelected = DP.getValue();
				ReloadHistGraph();
			}
		});

		// CSVDialog is created once in initialiseMenu and is shared by every build of this view,
		// which puts its own row in place of the last one.
		CSVDialog.centerOnScreen();
		Label T1 = new Label("Export Data from:");
		DatePicker DPC1 = new DatePicker();
		Label T2 = new Label("to:");
		DatePicker DPC2 = new DatePicker();
		Button ExportConfirm = new Button("Export!");
		ExportConfirm.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The popup is hidden before validation, so after a missing-date error the user
				// has to reopen it.
				CSVDialog.hide();
				if (DPC1.getValue() == null || DPC2.getValue() == null) {
					Alert A = new Alert(Alert.AlertType.ERROR, "Please select two dates.", ButtonType.OK);
					A.show();
				} else {
					Status.setText("Exporting - please wait...");
					// From here on, export progress arrives as ExportUpdate and Export2 messages,
					// which RcvMessage writes into the same Status label.
					Main.CSV.ExportData(DPC1.getValue(), DPC2.getValue());
				}
			}
		});

		Button ExportCancel = new Button("Cancel");
		ExportCancel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				CSVDialog.hide();
			}
		});

		HBox H1 = new HBox(10.0);
		H1.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #DDDDDD; -fx-border-width: 1 1 1 1");
		H1.setMinHeight(50);
		H1.setMinWidth(700);
		H1.setAlignment(Pos.CENTER);
		H1.getChildren().addAll(T1, DPC1, T2, DPC2, ExportConfirm, ExportCancel);
		CSVDialog.getContent().setAll(H1);

		Button Export = new Button(lang.Translate("Export"));
		Export.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The popup is shown only when hidden, owned by the current window.
				if (!CSVDialog.isShowing()) {
					CSVDialog.show(SceneContent.getScene().getWindow());
				}
			}
		});

		RegraphBox.getChildren().addAll(Regraph, Export);

		HBox GP = new HBox(40.0);
		GP.setLayoutY(108.0);
		GP.setLayoutX(100);
		GP.setPrefSize(540, 30);
		GP.setAlignment(Pos.BASELINE_CENTER);
		AnchorPane.setTopAnchor(GP, 10.0);
		AnchorPane.setLeftAnchor(GP, 0.0);
		AnchorPane.setRightAnchor(GP, 0.0);

		GP.getChildren().addAll(DateBox, TimeBox, ModeBox, RegraphBox);

		// The placeholder occupies index 1 so that ReloadHistGraph's set(1, ...) has a chart to
		// replace.
		HistGraph = new BarChart<String, Number>(new CategoryAxis(), new NumberAxis());
		HistGraph.setLayoutX(100);
		HistGraph.setLayoutY(140.0);
		HistGraph.setPrefSize(540, 175);
		AnchorPane.setTopAnchor(HistGraph, 40.0);
		AnchorPane.setLeftAnchor(HistGraph, 0.0);
		AnchorPane.setBottomAnchor(HistGraph, 10.0);
		AnchorPane.setRightAnchor(HistGraph, 0.0);

		MainContent.getChildren().addAll(GP, HistGraph);
		ReloadHistGraph();
	}

	/**
	 * Makes new axes and a new chart on each call, because the categories and the formatter depend
	 * on the data and the mode. It reads the first point of the first series, so ProcessResults
	 * must return at least one series holding at least one point.
	 */
	protected static void ReloadHistGraph() {
		ObservableList<Series<String, Number>> OD = Handler_GraphData.ProcessResults(SpanSelected);
		Axis<String> xAxis = GenerateXAxis(OD);
		NumberAxis yAxis = GenerateYAxis();

		if (CommonData.ViewingMode == "Energy") {
			yAxis.setLabel("KwH");
			yAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(yAxis) {
				public String toString(Number object) {
					// Divides by 1000 and shows three decimals, e.g. 2500 prints as 2.500.
					return String.format("%1$.3f", object.floatValue() / 1000);
				}
			});
		}
		if (CommonData.ViewingMode == "Cost") {
			DecimalFormat df = new DecimalFormat("##.##");
			yAxis.setLabel(lang.Translate("Cost"));
			yAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(yAxis) {
				public String toString(Number object) {
					// Ticks above 0.99 show in major units, e.g. 2.5 prints as the symbol followed
					// by 2.5; smaller ones are scaled into minor units, e.g. 0.45 prints as 45
					// followed by the minor symbol.
					if (object.floatValue() > 0.99) {
						return CommonData.GetCurrencyMajor() + df.format(object.floatValue());
					} else {
						return (df.format(object.floatValue() * 100)) + CommonData.GetCurrencyMinor();
					}
				}
			});

		}

		HistGraph = new BarChart<String, Number>(xAxis, yAxis);
		HistGraph.setLayoutX(100);
		HistGraph.setLayoutY(138.0);
		HistGraph.setPrefSize(540, 175);
		AnchorPane.setTopAnchor(HistGraph, 40.0);
		AnchorPane.setLeftAnchor(HistGraph, 0.0);
		AnchorPane.setBottomAnchor(HistGraph, 10.0);
		AnchorPane.setRightAnchor(HistGraph, 0.0);

		MainContent.getChildren().set(1, HistGraph);

		// When the first category is the translated "DataLoad" marker, the data is requested
		// instead of drawn; the later HistData message calls this method again to draw it.
		if (OD.get(0).getData().get(0).getXValue().equalsIgnoreCase(lang.Translate("DataLoad"))) {
			Handler_GraphData.RequestHistory(SpanSelected);
		} else {
			PopulateHistGraph(OD);
		}
		// Only disables the buttons for the current span and mode; the button handlers handle
		// re-enabling.
		if (SpanSelected == "1D") {
			Day.setDisable(true);
		}
		if (SpanSelected == "1W") {
			Week.setDisable(true);
		}
		if (SpanSelected == "1M") {
			Month.setDisable(true);
		}
		if (SpanSelected == "1Y") {
			Year.setDisable(true);
		}
		if (CommonData.ViewingMode == "Energy") {
			Energy.setDisable(true);
		}
		if (CommonData.ViewingMode == "Cost") {
			Cost.setDisable(true);
		}
	}

	private static NumberAxis GenerateYAxis() {
		return new NumberAxis();
	}

	/**
	 * Uses the X values of the first series, in order, as fixed categories, and falls back to the
	 * single translated "Waiting" category when there are none. An IllegalArgumentException from
	 * setCategories is ignored.
	 */
	private static Axis<String> GenerateXAxis(ObservableList<Series<String, Number>> OD) {
		ArrayList<String> list = new ArrayList<String>();
		if (OD.get(0).getData() != null) {
			for (Data<String, Number> S : OD.get(0).getData()) {
				list.add(S.getXValue());
			}
		}
		if (list.size() == 0) {
			list.add(lang.Translate("Waiting"));
		}
		CategoryAxis C = new CategoryAxis();
		final ObservableList<String> O = FXCollections.observableList(list);
		try {
			C.setCategories(O);
		} catch (IllegalArgumentException e) {
		}
		return C;
	}

	private static void PopulateHistGraph(ObservableList<Series<String, Number>> OD) {
		HistGraph.setData(OD);
	}

	/**
	 * May be called off the FX thread, so every UI change is posted with Platform.runLater.
	 * Branches are checked from top to bottom and the first match wins. Some compare the whole
	 * message with a fixed string and others test containment, so a message containing both
	 * USBSCAN and DEBUG is handled as USBSCAN.
	 */
	public void RcvMessage(String string) {
		if (string == "LiveData") {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					Status.setText("Receiving Live Data");
					USBConnStatus.setText("Connected.");
					// The labels are refreshed even when another view is shown, so the shared
					// value labels are current when the live view returns.
					ReloadLiveGraph();
					ReloadLiveLabels();
				}
			});
		} else if (string == "HistData") {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// A result that arrives after the user has left the historical view waits in
					// SQLResult until that view is built again.
					if (ViewMode == "Hist") {
						ReloadHistGraph();
					}
				}
			});
		} else if (string.contains("ExportUpdate")) {
			String[] S = string.split(",");

			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (Integer.parseInt(S[0].substring(12)) == 0) {
						Status.setText("Counting Lines - " + S[1]);
					} else {
						Status.setText("Exporting Line " + S[0].substring(12) + "/" + S[1]);
					}
				}
			});
		} else if (string.contains("Export2")) {

			Platform.runLater(new Runnable() {
				// Fields 1 and 2 of the comma-split message go to ExportToCsv with the chosen
				// path; cancelling the unowned save dialog returns and leaves Status unchanged.
				final String[] S = string.split(",");

				@Override
				public void run() {
					FileChooser FC = new FileChooser();
					FC.getExtensionFilters()
							.addAll(new ExtensionFilter("CSV File", "*.csv"));
					File Location = FC.showSaveDialog(null);
					if (Location == null) {
						return;
					}
					Handler_CSV_EXPORT.ExportToCsv(Location.getPath(), S[1], S[2]);
					Status.setText("Successfully Exported!");
				}
			});

		} else if (string == "USBCONNECT") {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					USBConnStatus.setText("Connected.");
					Status.setText("Downloading Historical Data - please wait");
				}
			});
		} else if (string.contains("USBSCAN")) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					USBConnStatus.setText("Searching for OWL+USB");
				}
			});
		} else if (string.contains("DEBUG")) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// substring(5) drops the first five characters, the DEBUG prefix, so
					// "DEBUGport open" shows as "port open".
					USBConnStatus.setText(string.substring(5));
				}
			});
		} else if (string == "USBDISCONNECT") {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// Restores the same translated texts that initialiseStatusBar sets at start.
					USBConnStatus.setText(lang.Translate("Search"));
					Status.setText(lang.Translate("Ready"));
				}
			});
		} else if (string.contains("Importing")) {
			Platform.runLater(new Runnable() {
				// Expects "Importing,<from>,<to>" and shows the two line numbers as a range.
				final String[] S = string.split(",");

				@Override
				public void run() {
					Status.setText("Importing lines " + S[1] + " to " + S[2]);
				}
			});
		} else if (string == "ImportComplete") {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					Status.setText("Successfully Imported");
				}
			});
		}
	}
}
