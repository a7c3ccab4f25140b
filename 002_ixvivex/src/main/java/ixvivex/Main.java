/*
 * Runs a tabbed feed-reader window in which each tab is an RSSPanel holding a feed name, a URL and
 * a stored tab index. On startup the constructor reads the font settings, then the feed list, and
 * builds one tab per feed before fetching them all. Adding, deleting and closing a config window
 * rewrite the feed file from the tabs' current order. The move methods swap two tabs and exchange
 * their stored indices, so each panel's stored index keeps matching its position, which deleteTab
 * relies on. The font and config windows are single instances tracked by fields.
 */
package ixvivex;

import WelneMex.WelneMex_2;

import com.sun.syndication.io.FeedException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class Main  extends  JFrame{
    /**
     * Null while no config window is open; addRSS and closeConfigWindow use this as the open flag
     * and toggle the add button with it.
     */
    ConfigWindow configWindow = null;
    FontWindow fontWindow = null;
    /**
     * Defaults used when font.txt is missing or has no valid line; the size is kept as text,
     * exactly as read or written.
     */
    String fontName = "SansSerif";
    String fontSize = "14";
    /**
     * Relative paths, so both files are read and written in the process's working directory.
     */
    String configFile = "config.txt";
    String fontConfigFile = "font.txt";
    /**
     * One charset name is used for reading and writing both files, so saved files load back with
     * the same decoding.
     */
    String configFileCharCode = "SJIS";
    
    public Main(){
        WelneMex_2.set();
        // The window is built and shown before any file is read, so a failed load still leaves an
        // empty, usable frame.
        initComponents();
        this.setVisible(true);
        try {
            // The font is read before the feed list, so the font fields are already set when load
            // creates the panels.
            loadFont();
            load();
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ArrayIndexOutOfBoundsException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Fetches every tab in order, casting each to RSSPanel, so only RSSPanel tabs may be added to
     * the pane. A failing feed is logged and the loop moves on to the next tab.
     */
    public void allReload(){
        for(int i = 0; i < this.jTabbedPane1.getTabCount(); i++){
            RSSPanel tmp = (RSSPanel)this.jTabbedPane1.getComponentAt(i);
            try {
                tmp.getRSS();
            } catch (FeedException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Expects lines of "name,size". Each line overwrites the previous one, so the last line wins.
     * A line without a comma is skipped.
     */
    public void loadFont() throws FileNotFoundException, UnsupportedEncodingException, IOException{
        File file = new File(this.fontConfigFile);
        if(file.exists()){
            // Runs only when the file exists; otherwise the default or current font fields stay
            // unchanged.
            FileInputStream fis = new FileInputStream(this.fontConfigFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, this.configFileCharCode));
            String line="";
            while((line = br.readLine())!=null){
                String[] tmp = line.split(",");
                if(tmp.length < 2){
                    continue;
                }
                this.fontName = tmp[0];
                this.fontSize = tmp[1];
            }
            br.close();
        }
    }
    
    /**
     * Expects lines of "name,url". The name ends at the first comma and the URL is the rest of the
     * line, commas included. A line without a comma is skipped. If the file is missing, no tabs are
     * added and the reload does nothing.
     */
    public void load() throws FileNotFoundException, IOException, ArrayIndexOutOfBoundsException{
        File file = new File(this.configFile);
        if(file.exists()){
            FileInputStream fis = new FileInputStream(this.configFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, this.configFileCharCode));
            String line = "";
            while((line = br.readLine())!=null){
                // The limit keeps a trailing empty URL, as save() writes it for an empty URL field.
                String[] tmp = line.split(",", 2);
                if(tmp.length < 2){
                    continue;
                }
                RSSPanel r = new RSSPanel(this);
                r.setRSSFeedName(tmp[0]);
                r.setRSSFeed(tmp[1]);
                // The new tab's index is the tab count before adding, which is its position at the
                // end: with three tabs loaded, the fourth gets 3.
                r.setTabIndex(this.jTabbedPane1.getTabCount());
                this.jTabbedPane1.add(r, tmp[0]);
            }
            br.close();
        }
        // Runs even when no file was found, in which case the pane is empty and nothing is
        // fetched.
        this.allReload();
    }
    
    public void saveFont() throws IOException{
        String CRLF = "\r\n";
        // Overwrites the whole file with a single line, which loadFont reads back as the last and
        // only line.
        FileOutputStream fos = new FileOutputStream(this.fontConfigFile);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, this.configFileCharCode));
        String line = this.fontName + "," + this.fontSize;
        bw.write(line + CRLF);
        System.out.println(line);
        bw.flush();
        bw.close();
    }
    
    public void save() throws IOException{
        // Both files are rewritten on every save, so closing the config window or deleting a tab
        // also persists the font.
        this.saveFont();
        String CRLF = "\r\n";
        FileOutputStream fos = new FileOutputStream(this.configFile);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, this.configFileCharCode));
        // Lines follow tab order, so after a move or delete the next load recreates the tabs in
        // their on-screen order.
        for(int i = 0; i < this.jTabbedPane1.getTabCount(); i++){
            RSSPanel tmp = (RSSPanel)this.jTabbedPane1.getComponentAt(i);
            String line = tmp.getFeedName() + "," + tmp.getFeedURL();
            bw.write(line + CRLF);
            System.out.println(line);
        }
        bw.flush();
        bw.close();
    }
                
    /**
     * Only updates the field; nothing is written until saveFont or save runs.
     */
    public void setRSSPanelFontSize(String _fontSize){
        System.out.println(_fontSize);
        this.fontSize = _fontSize;
    }
    
    public String getRSSPanelFontSize(){
        return this.fontSize;
    }
    
    public void setRSSPanelFont(String _fontName){
        System.out.println(_fontName);
        this.fontName = _fontName;
    }
    
    public String getRSSPanelFont(){
        return this.fontName;
    }
    
    public void openFontWindow(){
        // Ignored while a font window is already open; the font button stays disabled until
        // closeFontWindow clears the field.
        if(this.fontWindow == null){
            this.fontWindow = new FontWindow(this);
            this.fontChoiceButton.setEnabled(false);
        }
    }
    
    public void closeFontWindow(){
        if(this.fontWindow != null){
            this.fontWindow.dispose();
            this.fontWindow = null;
            this.fontChoiceButton.setEnabled(true);
            try {
                // Only the font file is saved here, unlike closeConfigWindow, which rewrites both
                // files.
                this.saveFont();
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        }
    }
    
    /**
     * Matches on each panel's stored tab index, not on its current position, then renumbers the
     * remaining tabs to their positions and persists them.
     */
    public void deleteTab(int _tabIndex) {
        for(int i = 0; i < this.jTabbedPane1.getTabCount(); i++){
            RSSPanel tmp = (RSSPanel)this.jTabbedPane1.getComponentAt(i);
            if(tmp.getTabIndex() == _tabIndex){
                this.jTabbedPane1.remove(tmp);
            }
        }
        // Renumbers stored indices to the new positions so later deletes and moves match the right
        // panels: after removing the tab stored as 1 from three tabs, the tab stored as 2 becomes
        // 1.
        for(int i = 0; i < this.jTabbedPane1.getTabCount(); i++){
            ((RSSPanel)this.jTabbedPane1.getComponentAt(i)).setTabIndex(i);
        }
        try {
            this.save();
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void addRSSPanel(String _feedName, String _feedURL){
        RSSPanel r = new RSSPanel(this);
        r.setRSSFeed(_feedURL);
        r.setRSSFeedName(_feedName);
        // Taken before the add, so it equals the new tab's position at the end.
        r.setTabIndex(this.jTabbedPane1.getTabCount());
        this.jTabbedPane1.add(_feedName, r);
        System.out.println(r.getFeedName() + "：タブのインデックス：" + r.getTabIndex());
        try {
            // The feed list is saved at once, so an added feed survives even if the window is not
            // closed normally.
            this.save();
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Takes a position in the pane, not a stored index, and changes only the displayed title
     * without saving.
     */
    public void tabRename(int tabIndex, String title){
        this.jTabbedPane1.setTitleAt(tabIndex, title);
    }
    
    public void addRSS(){
         if(configWindow == null){
             this.configWindow = new ConfigWindow(this);
             this.addButton.setEnabled(false);
        }
    }
    
    public void closeConfigWindow(){
        if(this.configWindow != null){
            this.configWindow.dispose();
            this.configWindow = null;
            this.addButton.setEnabled(true);
            try {
                this.save();
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public void moveForwardTop(int _tabIndex) {
        // Swaps the first tab with the tab at _tabIndex: stored indices are exchanged, then
        // insertTab, which moves a component already in the pane, places each at the other's
        // position.
        RSSPanel firstTab = (RSSPanel)this.jTabbedPane1.getComponentAt(0);
        firstTab.setTabIndex(_tabIndex);
        RSSPanel moveTab = (RSSPanel)this.jTabbedPane1.getComponentAt(_tabIndex);
        moveTab.setTabIndex(0);
        this.jTabbedPane1.insertTab(firstTab.getFeedName(), null, firstTab, "", _tabIndex);
        this.jTabbedPane1.insertTab(moveTab.getFeedName(), null, moveTab, "", 0);
        this.jTabbedPane1.setSelectedIndex(0);
        this.jTabbedPane1.requestFocus();
        System.out.println("タブの移動：" + moveTab.getFeedName() + "：位置：" + _tabIndex + "→"  + moveTab.getTabIndex());
    }
    
    public void moveForward(int _tabIndex) {
        // Clamped so that for 0 or 1 the neighbour is the first tab; for 0 both lookups name the
        // same panel. For 3 the neighbour is 2, which then gets stored index 3 while the moved tab
        // gets 2.
        int forwardTabIndex = _tabIndex - 1;
        if(forwardTabIndex <= 0) {
            forwardTabIndex = 0;
        }
        RSSPanel forwardTab = (RSSPanel)this.jTabbedPane1.getComponentAt(forwardTabIndex);
        forwardTab.setTabIndex(_tabIndex);
        RSSPanel moveTab = (RSSPanel)this.jTabbedPane1.getComponentAt(_tabIndex);
        moveTab.setTabIndex(forwardTabIndex);
        this.jTabbedPane1.insertTab(forwardTab.getFeedName(), null, forwardTab, "", _tabIndex);
        this.jTabbedPane1.insertTab(moveTab.getFeedName(), null, moveTab, "", forwardTabIndex);
        // Selecting the new position keeps the moved tab in view, so repeated moves act on the
        // same feed.
        this.jTabbedPane1.setSelectedIndex(forwardTabIndex);
        this.jTabbedPane1.requestFocus();
        System.out.println("タブの移動：" + moveTab.getFeedName() + "：位置：" + _tabIndex + "→"  + moveTab.getTabIndex());
    }
    
    public void moveBack(int _tabIndex) {
        int backTabIndex = _tabIndex + 1;
        // Clamped to the last position: with five tabs and _tabIndex 4, backTabIndex stays 4
        // instead of 5.
        if(this.getLastTabIndex() <= backTabIndex) {
            backTabIndex = this.getLastTabIndex();
        }
        RSSPanel backTab = (RSSPanel)this.jTabbedPane1.getComponentAt(backTabIndex);
        backTab.setTabIndex(_tabIndex);
        RSSPanel moveTab = (RSSPanel)this.jTabbedPane1.getComponentAt(_tabIndex);
        moveTab.setTabIndex(backTabIndex);
        this.jTabbedPane1.insertTab(backTab.getFeedName(), null, backTab, "", _tabIndex);
        this.jTabbedPane1.insertTab(moveTab.getFeedName(), null, moveTab, "", backTabIndex);
        this.jTabbedPane1.setSelectedIndex(backTabIndex);
        this.jTabbedPane1.requestFocus();
        System.out.println("タブの移動：" + moveTab.getFeedName() + "：位置：" + _tabIndex + "→"  + moveTab.getTabIndex());
    }    
    
    public void moveBackTop(int _tabIndex) {
        // Swaps the tab at _tabIndex with the last tab, exchanging their stored indices before
        // reinserting each at the other's position.
        RSSPanel lastTab = (RSSPanel)this.jTabbedPane1.getComponentAt(this.getLastTabIndex());
        lastTab.setTabIndex(_tabIndex);
        RSSPanel moveTab = (RSSPanel)this.jTabbedPane1.getComponentAt(_tabIndex);
        moveTab.setTabIndex(this.getLastTabIndex());
        this.jTabbedPane1.insertTab(moveTab.getFeedName(), null, moveTab, "", moveTab.getTabIndex());
        this.jTabbedPane1.insertTab(lastTab.getFeedName(), null, lastTab, "", _tabIndex);
        this.jTabbedPane1.setSelectedIndex(moveTab.getTabIndex());
        this.jTabbedPane1.requestFocus();
        System.out.println("タブの移動：" + moveTab.getFeedName() + "：位置：" +  _tabIndex + "→"  + moveTab.getTabIndex());
    }
    
    /**
     * Returns -1 for an empty pane, so callers that look up this position need at least one tab.
     */
    public int getLastTabIndex() {
        return this.jTabbedPane1.getTabCount() -1;
    }
    
    private void initComponents() {
        mainPanel = new JPanel();
        jTabbedPane1 = new JTabbedPane();
        jPanel1 = new JPanel();
        addButton = new JButton();
        fontChoiceButton = new JButton();
        allReload = new JButton();

        // The windowClosing listener runs before the frame exits, so the feed list and font are
        // saved on close.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Aqua RSS Reader 1.0");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        // The horizontal and vertical gaps here and in mainPanel are in pixels.
        getContentPane().setLayout(new BorderLayout(5, 5));

        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainPanel.setLayout(new BorderLayout(5, 5));
        mainPanel.add(jTabbedPane1, BorderLayout.CENTER);

        jPanel1.setBorder(BorderFactory.createEtchedBorder());
        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        // Icons load from the classpath; getResource yields null when an image is absent.
        addButton.setIcon(new ImageIcon(getClass().getResource("/ixvivex/add.png")));
        addButton.setToolTipText("フィードの追加");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });
        jPanel1.add(addButton);

        fontChoiceButton.setIcon(new ImageIcon(getClass().getResource("/ixvivex/fonts.png")));
        fontChoiceButton.setToolTipText("フォント設定");
        fontChoiceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fontChoiceButtonActionPerformed(evt);
            }
        });
        jPanel1.add(fontChoiceButton);

        allReload.setIcon(new ImageIcon(getClass().getResource("/ixvivex/allReload.png")));
        allReload.setToolTipText("すべてリロード");
        allReload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                allReloadActionPerformed(evt);
            }
        });
        jPanel1.add(allReload);

        mainPanel.add(jPanel1, BorderLayout.NORTH);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        setSize(new Dimension(608, 731));
        // Passing null centers the frame on the screen.
        setLocationRelativeTo(null);
    }

    private void addButtonActionPerformed(ActionEvent evt) {
        this.addRSS();
    }

    private void fontChoiceButtonActionPerformed(ActionEvent evt) {
        this.openFontWindow();
    }

    private void allReloadActionPerformed(ActionEvent evt) {
        // Fetched on a thread of its own, so a slow feed server does not freeze the window.
        new Thread(new Runnable() {
            public void run() {
                Main.this.allReload();
            }
        }).start();
    }

    private void formWindowClosing(WindowEvent evt) {
        try {
            // Saving on close records the final tab order and font even if nothing else triggered
            // a save.
            this.save();
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }         
    
    private JButton addButton;
    private JButton allReload;
    private JButton fontChoiceButton;
    private JPanel jPanel1;
    private JTabbedPane jTabbedPane1;
    private JPanel mainPanel; 

}
