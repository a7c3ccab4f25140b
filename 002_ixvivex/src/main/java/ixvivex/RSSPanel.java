/*
 * Shows one syndication feed as a tab page: getRSS downloads the feed at rssFeedURL with the ROME
 * library, renders each entry as escaped HTML in a read-only editor pane, and reports the load
 * time and entry count in a status label. The owning Main window is held in parent, and tab moves
 * and deletion are forwarded to it using tabIndex. setRSSFeed stores a URL and loads at once,
 * while the reload button loads on a separate thread. Editing goes through openEditWindow and
 * closeEditWindow, which allow only one EditWindow at a time and save through parent when it
 * closes.
 */
package ixvivex;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

public class RSSPanel extends JPanel {

    /**
     * Owner window: it receives tab moves, deletion and saves, and supplies the font name and size
     * read by initFont.
     */
    Main parent;
    /**
     * Non-null exactly while a window opened by openEditWindow is showing; this is what stops a
     * second one from being created.
     */
    EditWindow editWindow = null;
    String rssFeedURL;
    String rssFeedName;
    /**
     * Only setTabIndex changes this value, so every tab button acts on whatever position was last
     * set, not on where the tab actually is now.
     */
    int tabIndex;

    /**
     * Creates new form RSSPanel
     */
    public RSSPanel(Main _parent) {
        parent = _parent;
        initComponents();

        // initComponents must run first: it creates jEditorPane1 and sets its content type to
        // text/html, which makes the document the HTMLDocument that initFont casts to.
        initFont(jEditorPane1);
    }

    public String getFeedName() {
        return rssFeedName;
    }

    public String getFeedURL() {
        return rssFeedURL;
    }

    public void deleteTab() {
        System.out.println("削除：" + rssFeedName + ":タブのインデックス：" + tabIndex);
        parent.deleteTab(tabIndex);
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void setTabIndex(int _tabIndex) {
        tabIndex = _tabIndex;
    }

    public void setRSSFeedName(String _name) {
        rssFeedName = _name;
    }

    public void setRSSFeed(String _url) {
        rssFeedURL = _url;

        // The layout is validated before the feed is fetched, so the fetch runs on the caller's
        // thread after the owner has laid out.
        parent.validate();

        try {
            // A bad URL raises MalformedURLException, which is an IOException, so the second catch
            // logs it too; nothing reaches the caller.
            getRSS();
        } catch (FeedException ex) {
            Logger.getLogger(RSSPanel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(RSSPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void openEditWindow() {
        if (editWindow == null) {
            editWindow = new EditWindow(parent, this);
            editWindow.setRSSFeedName(rssFeedName);
            editWindow.setRSSFeedURL(rssFeedURL);
            // Disabling the settings button is what prevents a second edit window; closeEditWindow
            // enables it again.
            jButton1.setEnabled(false);
        }
    }

    public void closeEditWindow() {
        if (editWindow != null) {
            editWindow.dispose();
            // Clearing the reference lets the next openEditWindow build a fresh window with the
            // current name and URL.
            editWindow = null;
            jButton1.setEnabled(true);

            try {
                // A save runs on every close, whether or not anything was edited; a failed save is
                // only logged.
                parent.save();
            } catch (IOException ex) {
                Logger.getLogger(RSSPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void initFont(JEditorPane editor) {

        String fontName = parent.getRSSPanelFont();
        // The size comes back as a string and is parsed below, so a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        String fontSize = parent.getRSSPanelFontSize();

        HTMLDocument doc = (HTMLDocument) editor.getDocument();
        StyleSheet ss = doc.getStyleSheet();
        StyleSheet[] sss = ss.getStyleSheets();
        // Walks the linked style sheets from the last to the first and changes only the first one
        // that defines a body rule, then stops; if none defines one, the font is left as it was.
        for (int i = sss.length - 1; i >= 0; i--) {
            Style body = sss[i].getStyle("body");
            if (body != null) {
                StyleConstants.setFontFamily(body, fontName);
                // For example, a size of "14" sets the body font to 14 points for all text
                // rendered afterwards.
                StyleConstants.setFontSize(body, Integer.parseInt(fontSize));
                break;
            }
        }
    }

    public void getRSS() throws MalformedURLException, FeedException, IOException {

        jLabel1.setText("RSSを取得します。");
        // Reapplied on every load, so font settings changed in the owner after construction take
        // effect on the next reload.
        initFont(jEditorPane1);
        URL feedUrl = new URL(rssFeedURL); //取得先のURLを指定
        SyndFeedInput input = new SyndFeedInput();
        SyndFeed feed;
        // try-with-resources closes the reader even when build throws FeedException, so a failed
        // parse does not leave the stream open.
        try (XmlReader reader = new XmlReader(feedUrl)) {
            feed = input.build(reader);
        }

        // サイトのタイトルを取得
        String siteTitle = feed.getTitle();
        // The cast holds because initComponents gives jPanel2 a titled border; the site title is
        // shown with one space padded on each side.
        TitledBorder tmpBorder = (TitledBorder) jPanel2.getBorder();
        tmpBorder.setTitle(" " + siteTitle + " ");

        StringBuilder sb = new StringBuilder();
        String CRLF = "\r\n";

        sb.append("<html>");
        sb.append("<body>");
        // Counts rendered entries for the status label; it equals the number of entries the feed
        // returned.
        int kijiCnt = 0;

        // One formatter serves both the entry dates and the load time in the status label, so both
        // use the same pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日（E）HH:mm:ss");

        for (Object obj : feed.getEntries()) {
            SyndEntry entry = (SyndEntry) obj;

            //---- タイトル：リンク ----
            String title = entry.getTitle();
            String link = entry.getLink();
            // Stays empty when the entry has no description; the value is escaped below, so any
            // markup in it shows as literal text instead of being rendered.
            String description = "";
            try {
                if (entry.getDescription() != null) {
                    description = entry.getDescription().getValue();
                }
            } catch (NullPointerException ex) {
                Logger.getLogger(RSSPanel.class.getName()).log(Level.SEVERE, null, ex);
            }

            // An entry without a published date still gets its grey date box, just with no text in
            // it.
            String pubDate = "";
            if (entry.getPublishedDate() != null) {
                pubDate = sdf.format(entry.getPublishedDate());
            }

            sb.append("<div style='padding: 2px; margin: 4px; color: white; background-color: #CCCCCC;'>" + pubDate + "</div>");
            // The link is escaped too because it sits inside a single-quoted href; a quote in it
            // becomes &#39; and cannot end the attribute early.
            sb.append("<div style='padding: 2px; margin: 4px; color: #6699CC; font-size: 110%;'><a style='text-decoration: none;' href='" + escapeHtml(link) + "'>" + escapeHtml(title) + "</a></div>" + CRLF);
            sb.append("<div style='padding: 2px; margin: 4px; margin-bottom: 20px; color: #666666; font-size: 100%; line-height: 125%;'>" + escapeHtml(description) + "</div>" + CRLF);

            kijiCnt++;

        }//for End
        sb.append("</body>");
        sb.append("</html>");
        // Setting the whole text replaces every entry from the previous load; moving the caret to
        // 0 scrolls the pane back to the top.
        jEditorPane1.setText(sb.toString());
        jEditorPane1.setCaretPosition(0);

        //RSSを取得した日時を記録
        Calendar c = Calendar.getInstance();
        jLabel1.setText("読込日時：" + sdf.format(c.getTime()) + "　記事数：" + kijiCnt);

    }

    private static String escapeHtml(String s) {
        // String.valueOf turns null into the four characters "null", so a missing title or link
        // shows as that word instead of throwing. Example: Tom & "Jerry" becomes Tom &amp;
        // &quot;Jerry&quot;.
        String text = String.valueOf(s);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    public void linkClick(URL _url) {
        //ブラウザを開く
        Desktop dp = Desktop.getDesktop();

        try {
            // Any failure, such as a null URL for an href the pane could not parse, a URI syntax
            // error or no browser being available, is only logged.
            dp.browse(_url.toURI());
        } catch (Exception ex) {
            Logger.getLogger(RSSPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        jPanel3 = new JPanel();
        jButton2 = new JButton();
        jButton1 = new JButton();
        jPanel4 = new JPanel();
        jButton4 = new JButton();
        jButton5 = new JButton();
        jButton6 = new JButton();
        jButton7 = new JButton();
        jButton3 = new JButton();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jEditorPane1 = new JEditorPane();
        jPanel5 = new JPanel();
        jLabel1 = new JLabel();

        // Lays out a toolbar row in the north holding the feed group and the tab group, and in the
        // centre the titled feed panel with the scrolling HTML pane and a status bar beneath it.
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setLayout(new BorderLayout(5, 5));

        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        jPanel3.setBorder(BorderFactory.createTitledBorder(" フィード "));
        jPanel3.setLayout(new FlowLayout(FlowLayout.LEFT));

        // Icons are loaded from the classpath next to this class, so each named image must be
        // packaged under /ixvivex.
        jButton2.setIcon(new ImageIcon(getClass().getResource("/ixvivex/reload.png"))); // NOI18N
        jButton2.setToolTipText("リロード");
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton2);

        jButton1.setIcon(new ImageIcon(getClass().getResource("/ixvivex/run.png"))); // NOI18N
        jButton1.setToolTipText("フィード設定");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton1);

        jPanel1.add(jPanel3);

        jPanel4.setBorder(BorderFactory.createTitledBorder(" タブの操作 "));
        jPanel4.setLayout(new FlowLayout(FlowLayout.LEFT));

        jButton4.setIcon(new ImageIcon(getClass().getResource("/ixvivex/left-top.png"))); // NOI18N
        jButton4.setToolTipText("このタブを一番最初に");
        jButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton4);

        jButton5.setIcon(new ImageIcon(getClass().getResource("/ixvivex/left.png"))); // NOI18N
        jButton5.setToolTipText("このタブを前に移動");
        jButton5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton5);

        jButton6.setIcon(new ImageIcon(getClass().getResource("/ixvivex/right.png"))); // NOI18N
        jButton6.setToolTipText("このタブを後ろに移動");
        jButton6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton6);

        jButton7.setIcon(new ImageIcon(getClass().getResource("/ixvivex/right-top.png"))); // NOI18N
        jButton7.setToolTipText("このタブを一番最後に");
        jButton7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton7);

        jButton3.setIcon(new ImageIcon(getClass().getResource("/ixvivex/cancel.png"))); // NOI18N
        jButton3.setToolTipText("このフィードを削除");
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton3);

        jPanel1.add(jPanel4);

        add(jPanel1, BorderLayout.NORTH);

        // Starts with an empty title; getRSS later sets it to the feed's site title through the
        // same TitledBorder.
        jPanel2.setBorder(BorderFactory.createTitledBorder(""));
        jPanel2.setLayout(new BorderLayout(5, 5));

        // Read-only so clicks on links fire hyperlink events instead of placing an editing caret.
        jEditorPane1.setEditable(false);
        jEditorPane1.setContentType("text/html");
        jEditorPane1.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent evt) {
                jEditorPane1HyperlinkUpdate(evt);
            }
        });
        jScrollPane1.setViewportView(jEditorPane1);

        jPanel2.add(jScrollPane1, BorderLayout.CENTER);

        jPanel5.setBorder(BorderFactory.createEtchedBorder());
        jPanel5.setLayout(new FlowLayout(FlowLayout.RIGHT));

        jLabel1.setFont(new Font("Monospaced", Font.PLAIN, 12)); // NOI18N
        // Placeholder text that stays until the first load replaces it with progress and then the
        // load result.
        jLabel1.setText("jLabel1");
        jPanel5.add(jLabel1);

        jPanel2.add(jPanel5, BorderLayout.SOUTH);

        add(jPanel2, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // The button stays disabled while the window is open, so this runs at most once per open
        // window.
        openEditWindow();
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jButton3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        // Goes straight to the owner with the stored index, with no confirmation step.
        deleteTab();
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // Fetched on a thread of its own, so a slow feed server does not freeze the window.
        new Thread(new Runnable() {
            public void run() {
                try {
                    getRSS();
                } catch (FeedException ex) {
                    Logger.getLogger(RSSPanel.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(RSSPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }).start();
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jEditorPane1HyperlinkUpdate(HyperlinkEvent evt) {//GEN-FIRST:event_jEditorPane1HyperlinkUpdate
        // Only ACTIVATED events, which are clicks, open the browser; the ENTERED and EXITED events
        // fired on hover are ignored.
        if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            linkClick(evt.getURL());
        }
    }//GEN-LAST:event_jEditorPane1HyperlinkUpdate

    private void jButton4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        // Each tab-move button hands the stored tabIndex to the owner, and the owner does the
        // reordering.
        parent.moveForwardTop(tabIndex);
    }//GEN-LAST:event_jButton4ActionPerformed

    private void jButton5ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton5ActionPerformed
        // Same pattern as the other move buttons: one step towards the front, identified only by
        // the stored index.
        parent.moveForward(tabIndex);
    }//GEN-LAST:event_jButton5ActionPerformed

    private void jButton6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
        // Moves one step towards the end, again relying on tabIndex matching this panel's real
        // position.
        parent.moveBack(tabIndex);
    }//GEN-LAST:event_jButton6ActionPerformed

    private void jButton7ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton7ActionPerformed
        // Sends this tab to the last position, using the same stored index as the other buttons.
        parent.moveBackTop(tabIndex);
    }//GEN-LAST:event_jButton7ActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    private JButton jButton6;
    private JButton jButton7;
    private JEditorPane jEditorPane1;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
}
