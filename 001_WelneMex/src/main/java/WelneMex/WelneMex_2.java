/*
 * Prints a version banner on construction; the static set switches Swing to the system look and
 * feel.
 */
package WelneMex;

import javax.swing.UIManager;

public class WelneMex_2 {
    protected String classVersion = "1.0";

    public WelneMex_2() {
        System.out.println("WelneMex Ver " + this.classVersion);
    }

    static public void set() {
        System.out.println("WelneMex#set");
        try {
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            // Failures are printed, not rethrown, so callers never see them.
            System.out.println("" + ex);
        }
    }
}
