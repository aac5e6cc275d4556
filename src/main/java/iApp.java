/*
 * MIDlet entry point that exposes itself, the main canvas, the Display and shared stores through
 * static fields, so other classes reach them without holding a reference. The constructor fixes a
 * 176×224 screen size and sets the view to the same size. startApp shows the canvas. exitApp
 * destroys, notifies the platform and clears the instance, after which readProperty can no longer
 * be called.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {
    
    public static MainCanvas gameScene;//主画布实例
    public static Display display;//Display 实例
    public static iApp instance;  //MIDlet 单例
 
    public static int screenWidth, screenHeight;
    // 屏幕宽高，实际显示区域宽高

    public static int viewWidth, viewHeight;
    
    public static Random random = new Random();

    public static PakFile dataStore;
    public static PakFile configStore;

    Command exitCommand;
    Command backCommand;//预留命令对象

    public iApp() {
        instance = this;
        gameScene = new MainCanvas();
        screenWidth = 176;
        screenHeight = 224;
        viewWidth = screenWidth;
        viewHeight = screenHeight;

        display = Display.getDisplay(this);
    }
    
     // startApp() 启动时回调，将主画布设为当前显示内容
    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(gameScene);
    }

    public void pauseApp() {
    }

   // 应用销毁时回调，释放资源
    public void destroyApp(boolean unconditional) {
        // Stops the canvas's thread; exitApp also calls this before notifying the platform.
        gameScene.stopThread();
    }

    //读取 MIDlet 属性。
    public static String readProperty(String key) {
        return instance.getAppProperty(key);
    }

    //退出
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
