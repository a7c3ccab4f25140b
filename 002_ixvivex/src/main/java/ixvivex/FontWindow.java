/*
 * A Swing window for choosing the font family and size used by the RSS panels. The constructor
 * builds the components, fills the family list with the system's font families, preselects the
 * parent's current font and size, and then shows the window. Apply writes both choices to the
 * parent, calls allReload so the panels pick them up, and then asks the parent to close the
 * window. The close button only asks the parent; the title-bar close is ignored.
 */
package ixvivex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * フォント設定画面
 */
public class FontWindow extends JFrame{
    Main parent;

    /**
     * コンストラクタ
     * @param _parent 起動元クラス
     */
    public FontWindow (Main _parent){
        parent = _parent;
        initComponents();
        getFonts();
        // Matching uses equals against the list items. If the parent's font is not in the list,
        // the first family stays selected from getFonts.
        jComboBox1.setSelectedItem(parent.getRSSPanelFont());
        // The size items are strings, so only an equal string such as "14" matches. Otherwise the
        // default "12" set in initComponents stays.
        jComboBox2.setSelectedItem(parent.getRSSPanelFontSize());
        setVisible(true);
    }
    
    /**
     * フォントを取得し、コンボボックスに設定する
     */
    public void getFonts(){
        // The families are appended in the order the graphics environment returns them. When the
        // model is empty, the first one added becomes the selection.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fontfamilys = ge.getAvailableFontFamilyNames();
        for(int i = 0; i < fontfamilys.length; i++){
            // The cast holds because jComboBox1 is built with the no-argument constructor, which
            // uses a DefaultComboBoxModel.
            DefaultComboBoxModel<String> dcbm = (DefaultComboBoxModel<String>) jComboBox1.getModel();
            dcbm.addElement(fontfamilys[i]);
        }
    }
    
    /**
     * フォントの編集画面を閉じる(Override用)
     */
    public void closeWindow(){
        parent.closeFontWindow();
    }
    
    /**
     * 設定の適用(Override用)
     */
    public void apply(){
        // Both values are the selected list strings; for example, size "14" is passed as text and
        // not as a number.
        parent.setRSSPanelFont((String) jComboBox1.getSelectedItem());
        parent.setRSSPanelFontSize((String) jComboBox2.getSelectedItem());
        // Reload happens after both setters, so the panels redraw with the new family and size
        // together.
        parent.allReload();
        parent.closeFontWindow();
    }

    /**
     * コンポーネント初期化
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        jComboBox1 = new JComboBox<>();
        jLabel2 = new JLabel();
        jComboBox2 = new JComboBox<>();
        jPanel4 = new JPanel();
        jButton1 = new JButton();
        jButton2 = new JButton();

        // With the title-bar close disabled, only the buttons end this window.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("フォントの選択");
        setResizable(false);
        getContentPane().setLayout(new BorderLayout(5, 5));

        jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.Y_AXIS));

        jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

        jLabel1.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12)); // NOI18N
        jLabel1.setText("フォント");
        jPanel2.add(jLabel1);

        jComboBox1.setPreferredSize(new java.awt.Dimension(220, 24));
        jPanel2.add(jComboBox1);

        jLabel2.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12)); // NOI18N
        jLabel2.setText("サイズ");
        jPanel2.add(jLabel2);

        // Ten fixed sizes. Index 4 is "12", the default before the constructor applies the
        // parent's size.
        jComboBox2.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "8", "9", "10", "11", "12", "14", "16", "18", "21", "24" }));
        jComboBox2.setSelectedIndex(4);
        jComboBox2.setPreferredSize(new java.awt.Dimension(50, 24));
        jPanel2.add(jComboBox2);

        jPanel1.add(jPanel2);

        jPanel4.setLayout(new FlowLayout(FlowLayout.RIGHT));

        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ixvivex/apply.png"))); // NOI18N
        jButton1.setToolTipText("設定");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton1);

        jButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ixvivex/cancel.png"))); // NOI18N
        jButton2.setToolTipText("閉じる");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton2);

        jPanel1.add(jPanel4);

        getContentPane().add(jPanel1, BorderLayout.CENTER);

        // 408 by 131 pixels, kept fixed by setResizable(false); setLocationRelativeTo(null) then
        // centres it.
        setSize(new java.awt.Dimension(408, 131));
        setLocationRelativeTo(null);
    }
    
    // 編集画面を閉じる
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        // Going through the public closeWindow allows a subclass to change closing.
        closeWindow();
    }

    // フォントの適用
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        // Going through the public apply allows a subclass to change applying.
        apply();
    }                 
    
    // Variables declaration - do not modify
    private JButton jButton1;
    private JButton jButton2;
    private JComboBox<String> jComboBox1;
    private JComboBox<String> jComboBox2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel4;
    // End of variables declaration
}
