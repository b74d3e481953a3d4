package UpdateTool;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

public class Make {
    static SpringLayout layout;
    static JPanel panel;

    //keep the layout and panel that move places into
    public static void Standards(Font font, SpringLayout springLayout, JPanel jPanel) {
        layout = springLayout;
        panel = jPanel;
    }

    //pin the first edge y and the second edge x from the panel's same edges
    public static void move(Component component, int x, int y, String edgeY, String edgeX) {
        // Standards must run first: until then layout and panel are null, and move throws a
        // NullPointerException.
        layout.putConstraint(edgeY, component, y, edgeY, panel);
        layout.putConstraint(edgeX, component, x, edgeX, panel);
    }
}
