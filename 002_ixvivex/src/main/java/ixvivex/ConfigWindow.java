/*
 * A fixed-size Swing window with two text fields, one for a feed title and one for a feed address,
 * and buttons to apply or close. The constructor builds the components and shows the window at
 * once, so callers fill the fields with the setters after it is already on screen. Apply passes
 * both texts to the parent Main's addRSSPanel and then asks Main to close the window. Close only
 * asks Main, because the title-bar close button is disabled. Both buttons reach public closeWindow
 * and apply, so a subclass can override them. Focusing either field selects all of its text.
 */
package ixvivex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class ConfigWindow extends JFrame{
    /**
     * The Main that opened this window. Both apply and closeWindow call back into it.
     */
    Main parent;
    /**
     * コンストラクタ
     * @param _parent 起動元クラス
     */
    public ConfigWindow (Main _parent){
        // Stored before the window is built and shown, so any button click already finds a parent.
        parent = _parent;
        initComponents();
        // The window becomes visible inside the constructor, so the field setters take effect on a
        // showing window.
        setVisible(true);
    }
    
    /**
     * フィードタイトル欄の設定
     * @param _feedName フィードタイトル
     */
    public void setRSSFeedName(String _feedName){
        jTextField1.setText(_feedName);
    }
    
    /**
     * フィードURL欄の設定
     * @param _URL フィードURL
     */
    public void setRSSFeedURL(String _URL){
        jTextField2.setText(_URL);
    }
    
    /**
     * フィードタイトルを取得
     * @return フィードタイトル
     */
    public String getRSSFeedName(){
        return jTextField1.getText();
    }
    
    /**
     * フィードアドレスを取得
     * @return フィードアドレス
     */
    public String getRSSFeed(){
        return jTextField2.getText();
    }
    
    /**
     * 編集画面を閉じる(Override用)
     */
    public void closeWindow(){
        // The window does not dispose itself here. Closing is left to the parent.
        parent.closeConfigWindow();
    }
    
    /**
     * 設定の適用(Override用)
     */
    public void apply(){
        // Both texts are passed as typed, including empty strings. The panel is added before the
        // close request.
        parent.addRSSPanel(jTextField1.getText(), jTextField2.getText());
        parent.closeConfigWindow();
    }

    /**
     * テキストフィールドの文字を全選択
     * @param _txtFld 対象テキストフィールド
     */
    public void txtFldSelectAll(JTextField _txtFld){
        // Selecting from 0 to the text length covers the whole text. For "abc" that is 0 to 3; an
        // empty field gives 0 to 0 and selects nothing.
        _txtFld.setSelectionStart(0);
        _txtFld.setSelectionEnd(_txtFld.getText().length());
    }

    /**
     * コンポーネント初期化
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        jTextField1 = new JTextField();
        jPanel3 = new JPanel();
        jLabel2 = new JLabel();
        jTextField2 = new JTextField();
        jPanel4 = new JPanel();
        jButton1 = new JButton();
        jButton2 = new JButton();

        // The title-bar close is ignored, so the window ends only through closeWindow or apply.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("フィード設定");
        setResizable(false);
        getContentPane().setLayout(new BorderLayout(5, 5));

        // The rows stack top to bottom: title row, address row, then the button row.
        jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.Y_AXIS));

        jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

        jLabel1.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12)); // NOI18N
        jLabel1.setText("RSSフィード名");
        jPanel2.add(jLabel1);

        jTextField1.setColumns(40);
        jTextField1.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12)); // NOI18N
        jTextField1.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jTextField1FocusGained(evt);
            }
        });
        jPanel2.add(jTextField1);

        jPanel1.add(jPanel2);

        jPanel3.setLayout(new FlowLayout(FlowLayout.LEFT));

        jLabel2.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12)); // NOI18N
        jLabel2.setText("  フィードURL");
        jPanel3.add(jLabel2);

        jTextField2.setColumns(40);
        jTextField2.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12)); // NOI18N
        jTextField2.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jTextField2FocusGained(evt);
            }
        });
        jPanel3.add(jTextField2);

        jPanel1.add(jPanel3);

        jPanel4.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // The icon is loaded from the classpath, so apply.png must exist at this path or building
        // the button fails.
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

        // 408 by 181 pixels, kept fixed by setResizable(false).
        setSize(new java.awt.Dimension(408, 181));
        // A null reference centres the window on the screen.
        setLocationRelativeTo(null);
    }

    // 設定画面を閉じる
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        // Going through the public closeWindow lets an override such as EditWindow's run instead.
        closeWindow();
    }

    // 設定の適用
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        // Going through the public apply lets a subclass replace what applying does.
        apply();
    }               

    // フォーカスを得るとテキストフィールドの文字を全選択状態にする
    private void jTextField1FocusGained(java.awt.event.FocusEvent evt) {
        // Selecting everything on focus means typing replaces the old title rather than adding to
        // it.
        txtFldSelectAll(jTextField1);
    }

    // フォーカスを得るとアドレスの文字を全選択状態にする
    private void jTextField2FocusGained(java.awt.event.FocusEvent evt) {
        txtFldSelectAll(jTextField2);
    }

    // Variables declaration - do not modify
    private JButton jButton1;
    private JButton jButton2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    /**
     * The feed title field, read by getRSSFeedName and apply.
     */
    private JTextField jTextField1;
    /**
     * The feed address field, read by getRSSFeed and apply.
     */
    private JTextField jTextField2;
    // End of variables declaration
}
