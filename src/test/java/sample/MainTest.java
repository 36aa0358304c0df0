package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainTest {
    @BeforeAll
    static void startFx() {
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void closeWindows() throws Exception {
        onFx(() -> {
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Starts the program as JavaFX does and returns the chart of the window with this title. */
    @SuppressWarnings("unchecked")
    static LineChart<Number, Number> chart(Main main, String title) throws Exception {
        return onFx(() -> {
            if (Window.getWindows().isEmpty()) {
                main.start(new Stage());
            }
            for (Window window : Window.getWindows()) {
                if (title.equals(((Stage) window).getTitle())) {
                    return (LineChart<Number, Number>) window.getScene().getRoot();
                }
            }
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
                    line.append(" ").append(data.getXValue()).append("=").append(data.getYValue());
                }
                lines.add(line.toString());
            }
            return lines;
        });
    }

    @Test
    void startOpensOneWindowPerTeamWithPointsPlusVp() throws Exception {
        Main main = new Main();
        LineChart<Number, Number> gdi = chart(main, "GDI");
        LineChart<Number, Number> nod = chart(main, "Nod");

        assertEquals(2, Window.getWindows().size());
        assertEquals("Points+VP", gdi.getTitle());
        assertEquals("Points+VP", nod.getTitle());
        // sorted by name, only the window's team, y = (int)(score + 1.5 * vet points)
        assertEquals(List.of("Alice: 100=130 200=206 300=271", "Bob: 100=55 200=102 300=168"), plotted(gdi));
        assertEquals(List.of("Carol: 100=95 200=141 300=203", "Dave: 100=41 200=78 300=109"), plotted(nod));
    }
}
