package com.selvetix.owlUSB;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.MODEL.Handler_SQLite;
import com.selvetix.owlUSB.VIEW.lang;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Joins the program's parts for the tests as Main does: the SQL thread on $APPDATA/2SE, the
 * message bus, the phrases and the JavaFX toolkit.
 */
public class TestSupport {
    public static final File DB = new File(System.getenv("APPDATA"), "2SE/2SEData.db");
    /** Every message sent on the bus since the last clear. */
    public static final List<String> Messages = new CopyOnWriteArrayList<>();
    private static Thread Sql;
    private static int Marks = 0;
    private static boolean Ready = false;

    public static class Recorder {
        public void RcvMessage(String message) { Messages.add(message); }
    }

    public static synchronized void init() {
        if (Ready) return;
        Ready = true;
        DB.getParentFile().mkdirs();
        if (CommonData.SQLQueue == null) CommonData.SQLQueue = Collections.synchronizedList(new ArrayList<>());
        lang.GenerateLanguages();
        CommonData.RegisterObject(new Recorder());
    }

    /**
     * Starts Handler_SQLite as Main does, and waits for it. Fresh starts on an empty database with
     * no running day totals, as a first start of the program does.
     */
    public static synchronized void startSql(boolean fresh) throws Exception {
        init();
        if (Sql != null) {
            CommonData.SQLQueue = null;
            Sql.join(5000);
        }
        if (fresh) {
            DB.delete();
            CommonData.LastLogTimestamp = 0;
            CommonData.LastLogWatts = CommonData.LastLogCost = CommonData.LastLogCO2 = 0;
        }
        CommonData.SQLQueue = Collections.synchronizedList(new ArrayList<>());
        Sql = new Thread(null, new Handler_SQLite(), "SQL");
        Sql.setDaemon(true);
        Sql.start();
        flush();
    }

    /** Waits until the SQL thread has run every statement queued before this call. */
    public static void flush() throws Exception {
        String mark = "mark" + (++Marks);
        CommonData.SQLQueue.add("INSERT INTO debug (string) VALUES ('" + mark + "')");
        await(() -> count("SELECT count(*) FROM debug WHERE string = '" + mark + "'") == 1);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(100);
        }
    }

    /** Rows of a query on the program's database, through a connection of the test's own. */
    public static List<Object[]> rows(String sql) {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + DB.getPath());
             ResultSet RS = c.createStatement().executeQuery(sql)) {
            List<Object[]> out = new ArrayList<>();
            int n = RS.getMetaData().getColumnCount();
            while (RS.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) row[i] = RS.getObject(i + 1);
                out.add(row);
            }
            return out;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static long count(String sql) {
        List<Object[]> r = rows(sql);
        return r.isEmpty() ? -1 : ((Number) r.get(0)[0]).longValue();
    }

    public static void execute(String... sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + DB.getPath())) {
            for (String S : sql) c.createStatement().executeUpdate(S);
        }
    }

    /** Runs the call on the JavaFX thread, starting the toolkit first, and returns its result. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        init();
        try {
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
        }
        CompletableFuture<T> F = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { F.complete(call.call()); } catch (Throwable t) { F.completeExceptionally(t); }
        });
        return F.get(30, TimeUnit.SECONDS);
    }
}
