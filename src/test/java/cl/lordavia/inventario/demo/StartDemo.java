package cl.lordavia.inventario.demo;

import org.junit.Test;

/** The start command: opens the demo under Robolectric and prints what the welcome and home screens show. */
public class StartDemo extends Screen {
    @Test public void start() {
        launch(false);
        System.out.println("=== Bienvenida ===\n" + screen());
        tap("Entendido · Entrar a la demo");
        System.out.println("=== Mi hogar ===\n" + screen());
    }
}
