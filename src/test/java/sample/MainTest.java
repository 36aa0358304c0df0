/*
 * Tests a JavaFX program that opens one line-chart window per team, by driving it with synthetic
 * mouse events on the FX application thread. The toolkit is started once for the whole class, and
 * every window is hidden after each test, so the next call to chart starts a fresh program. Each
 * step that touches scene objects runs through onFx, which blocks the test thread until the FX
 * thread has finished the step and passes back its result or failure. The tests check the plotted
 * values, the legend click that toggles the y measure, the hover label and highlight, and the
 * click pin.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainTest {
    @BeforeAll
    static void startFx() {
        // Platform.startup may be called only once per JVM, so it sits in a static @BeforeAll
        // rather than in each test.
        Platform.startup(() -> {});
        // Without this, hiding the last window in closeWindows would shut the toolkit down, and
        // later runLater calls would never run.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void closeWindows() throws Exception {
        onFx(() -> {
            // Iterates over a copy because hiding a window removes it from Window.getWindows().
            // The emptied list then makes the next chart call start the program again.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    /**
     * Runs the callable on the FX thread and waits for it, so assertions inside it fail the test.
     * It must not be called from the FX thread itself, or the wait lasts the full timeout.
     */
    static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                // Catching Throwable also carries AssertionError, which get rethrows wrapped in an
                // ExecutionException.
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Starts the program as JavaFX does and returns the chart of the window with this title. */
    @SuppressWarnings("unchecked")
    static LineChart<Number, Number> chart(Main main, String title) throws Exception {
        return onFx(() -> {
            // The program is started only when no window is open. A second call with the same Main
            // finds the windows already there, and a different Main passed while windows are open
            // is never started.
            if (Window.getWindows().isEmpty()) {
                main.start(new Stage());
            }
            for (Window window : Window.getWindows()) {
                // title.equals tolerates a null window title. The cast assumes every open window
                // is a Stage.
                if (title.equals(((Stage) window).getTitle())) {
                    return (LineChart<Number, Number>) window.getScene().getRoot();
                }
            }
            // Thrown on the FX thread and reported through onFx.
            throw new AssertionError("no window " + title);
        });
    }

    /** Each series as "name: frame=y frame=y ...". */
    static List<String> plotted(LineChart<Number, Number> chart) throws Exception {
        return onFx(() -> {
            List<String> lines = new ArrayList<>();
            for (XYChart.Series<Number, Number> series : chart.getData()) {
                StringBuilder line = new StringBuilder(series.getName() + ":");
                for (XYChart.Data<Number, Number> data : series.getData()) {
                    // Produces lines such as "Alice: 100=130 200=206 300=271", with frame as x and
                    // score as y.
                    line.append(" ").append(data.getXValue()).append("=").append(data.getYValue());
                }
                lines.add(line.toString());
            }
            return lines;
        });
    }

    static Main.HoveredThresholdNode point(LineChart<Number, Number> chart, int series, int index) {
        // Reads the scene graph directly, so callers must already be on the FX thread, as the
        // tests are inside onFx.
        return (Main.HoveredThresholdNode) chart.getData().get(series).getData().get(index).getNode();
    }

    static void fire(Node node, EventType<MouseEvent> type) {
        // A synthesized single primary-button click at the origin. fireEvent delivers it straight
        // to the node, so the coordinates play no part.
        node.fireEvent(new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** The styles of every point of the series, in frame order. */
    static List<String> styles(LineChart<Number, Number> chart, int series) {
        // Like point, this must run on the FX thread.
        List<String> styles = new ArrayList<>();
        for (XYChart.Data<Number, Number> data : chart.getData().get(series).getData()) {
            styles.add(data.getNode().getStyle());
        }
        return styles;
    }

    /**
     * The style the tests expect on every point of a highlighted series, with an empty style for
     * any other point.
     */
    static final String HIGHLIGHT = "-fx-background-color: #b623ae";

    @Test
    void startOpensOneWindowPerTeamWithPointsPlusVp() throws Exception {
        Main main = new Main();
        LineChart<Number, Number> gdi = chart(main, "GDI");
        LineChart<Number, Number> nod = chart(main, "Nod");

        // Exactly two teams, so exactly two windows.
        assertEquals(2, Window.getWindows().size());
        assertEquals("Points+VP", gdi.getTitle());
        assertEquals("Points+VP", nod.getTitle());
        // sorted by name, only the window's team, y = (int)(score + 1.5 * vet points)
        assertEquals(List.of("Alice: 100=130 200=206 300=271", "Bob: 100=55 200=102 300=168"), plotted(gdi));
        assertEquals(List.of("Carol: 100=95 200=141 300=203", "Dave: 100=41 200=78 300=109"), plotted(nod));
    }

    @Test
    void legendClickSwitchesBetweenPointsPlusVpAndVpOnly() throws Exception {
        Main main = new Main();
        LineChart<Number, Number> gdi = chart(main, "GDI");
        LineChart<Number, Number> nod = chart(main, "Nod");

        // A click on the legend region toggles that chart's measure.
        onFx(() -> { fire(gdi.lookup(".chart-legend"), MouseEvent.MOUSE_CLICKED); return null; });
        assertEquals("VP", gdi.getTitle());
        // y = (int) vet points
        assertEquals(List.of("Alice: 100=20 200=30 300=41", "Bob: 100=3 200=8 300=12"), plotted(gdi));
        // the other window switches on its own
        onFx(() -> { fire(nod.lookup(".chart-legend"), MouseEvent.MOUSE_CLICKED); return null; });
        assertEquals("VP", nod.getTitle());

        // A second click restores the original values, so the toggle loses no data.
        onFx(() -> { fire(gdi.lookup(".chart-legend"), MouseEvent.MOUSE_CLICKED); return null; });
        assertEquals("Points+VP", gdi.getTitle());
        assertEquals(List.of("Alice: 100=130 200=206 300=271", "Bob: 100=55 200=102 300=168"), plotted(gdi));
    }

    @Test
    void hoverShowsLabelAndHighlightsSeriesUntilLeft() throws Exception {
        LineChart<Number, Number> gdi = chart(new Main(), "GDI");
        onFx(() -> {
            // Series 0 is Alice and index 1 is frame 200, plotted at 206.
            Main.HoveredThresholdNode alice200 = point(gdi, 0, 1);
            fire(alice200, MouseEvent.MOUSE_ENTERED);
            // The label holds the series name, the k and d fields, and the plotted y value.
            assertEquals("Alice\n k:4 d:1 206", ((Label) alice200.getChildren().get(0)).getText());
            assertEquals(List.of(HIGHLIGHT, HIGHLIGHT, HIGHLIGHT), styles(gdi, 0));
            assertEquals(List.of("", "", ""), styles(gdi, 1));

            fire(alice200, MouseEvent.MOUSE_EXITED);
            // Leaving the point removes the label, and the highlight goes with it.
            assertTrue(alice200.getChildren().isEmpty());
            assertEquals(List.of("", "", ""), styles(gdi, 0));
            return null;
        });
    }

    @Test
    void clickPinsSeriesUntilClickedAgainAndLegendDropsPins() throws Exception {
        Main main = new Main();
        LineChart<Number, Number> gdi = chart(main, "GDI");
        LineChart<Number, Number> nod = chart(main, "Nod");
        onFx(() -> {
            Main.HoveredThresholdNode alice100 = point(gdi, 0, 0);
            Main.HoveredThresholdNode alice300 = point(gdi, 0, 2);
            Main.HoveredThresholdNode bob100 = point(gdi, 1, 0);
            fire(alice100, MouseEvent.MOUSE_ENTERED);
            fire(alice100, MouseEvent.MOUSE_CLICKED);
            fire(alice100, MouseEvent.MOUSE_EXITED);
            // Pinning sets clickedGlobal to 3, which the later steps check again.
            assertEquals(3, main.clickedGlobal);
            assertEquals(List.of(HIGHLIGHT, HIGHLIGHT, HIGHLIGHT), styles(gdi, 0));

            // the other window neither sees nor drops this pin
            fire(point(nod, 0, 0), MouseEvent.MOUSE_ENTERED);
            // Hovering Carol's first point in the Nod window still highlights her series despite
            // the GDI pin.
            assertEquals(List.of(HIGHLIGHT, HIGHLIGHT, HIGHLIGHT), styles(nod, 0));
            fire(nod.lookup(".chart-legend"), MouseEvent.MOUSE_CLICKED);
            assertEquals(3, main.clickedGlobal);

            // while Alice is pinned, Bob's points show nothing; Alice's still do
            fire(bob100, MouseEvent.MOUSE_ENTERED);
            assertTrue(bob100.getChildren().isEmpty());
            assertEquals(List.of("", "", ""), styles(gdi, 1));
            fire(alice300, MouseEvent.MOUSE_ENTERED);
            // The single child is the hover label.
            assertEquals(1, alice300.getChildren().size());

            // another click on the pinned series unpins it
            fire(alice300, MouseEvent.MOUSE_CLICKED);
            fire(alice300, MouseEvent.MOUSE_EXITED);
            // Unpinning sets clickedGlobal to 0.
            assertEquals(0, main.clickedGlobal);
            assertEquals(List.of("", "", ""), styles(gdi, 0));

            // a legend click drops the pins with the old points
            fire(alice100, MouseEvent.MOUSE_CLICKED);
            fire(gdi.lookup(".chart-legend"), MouseEvent.MOUSE_CLICKED);
            assertEquals(0, main.clickedGlobal);
            // The point is fetched again rather than reusing bob100. Bob's series now highlights
            // on hover, which shows the pin is gone.
            fire(point(gdi, 1, 0), MouseEvent.MOUSE_ENTERED);
            assertEquals(List.of(HIGHLIGHT, HIGHLIGHT, HIGHLIGHT), styles(gdi, 1));
            return null;
        });
    }
}
