import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emu.start();
    }

    @Test
    public void midletStartsWithMainCanvasCurrent() throws Exception {
        assertEquals("MainCanvas", Emu.display().getCurrent().getClass().getName());
        Emu.waitFor(() -> Emu.state() == 1);
    }
}
