/*
 * Runs the feed reader end to end through its real Main window, with no mocks. Each test writes
 * config.txt (name,URL lines) and font.txt (family,size) in Shift_JIS, and writes feeds as files
 * read through file: URLs. One test serves a feed over a local HTTP server instead. The test finds
 * components by type and buttons by tooltip, clicks them on the event thread, then checks the tab
 * titles, the rendered page text and the files Main rewrites. The main field and the gate latch
 * are shared between the test body and the helpers or server thread.
 */
package ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.MediaTracker;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the reader as IxviVex starts it, on a config.txt and font.txt in the working directory
 * and on feeds written here and read through file: URLs.
 */
public class MainTest {
    /**
     * config.txt and font.txt are read and written in this charset on both sides, so Japanese tab
     * names such as ニュース survive a save and reload.
     */
    static final Charset SJIS = Charset.forName("SJIS");
    Main main;

    /**
     * Disposes every Frame this JVM created, the main window and any open dialogs, so no window
     * from one test is still open when the next builds its own Main.
     */
    @After
    public void closeWindows() {
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
    }

    // ---- feeds and files ----

    /**
     * Writes an RSS 2.0 feed with one item per title (given as XML text), which its description
     * repeats, and returns its URL.
     */
    static String rss(String _file, String _siteTitle, String... _titles) throws Exception {
        // Titles go into the XML unescaped, so a caller passes entities already escaped, as in
        // "Tom &amp; ...". Those entities are decoded once by the feed parser.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>"
                + _siteTitle + "</title><link>http://example.com/</link><description>site</description>");
        for (int i = 0; i < _titles.length; i++) {
            sb.append("<item><title>" + _titles[i] + "</title><link>http://example.com/" + i + "</link>"
                    + "<description>desc " + i + " " + _titles[i] + "</description><pubDate>Tue, 01 Dec 2026 12:00:00 GMT</pubDate></item>");
        }
        return write(_file, sb.append("</channel></rss>").toString());
    }

    static String write(String _file, String _xml) throws Exception {
        // Resolved against the working directory, the same place config.txt lives, so the returned
        // file: URI stays valid wherever Main reads it.
        Path path = Paths.get(_file).toAbsolutePath();
        Files.write(path, _xml.getBytes(StandardCharsets.UTF_8));
        return path.toUri().toString();
    }

    /**
     * Files.write puts a line separator after every element, including the last. An empty string
     * therefore becomes a blank line in the file.
     */
    static void writeLines(String _file, String... _lines) throws Exception {
        Files.write(Paths.get(_file), Arrays.asList(_lines), SJIS);
    }

    static List<String> readLines(String _file) throws Exception {
        return Files.readAllLines(Paths.get(_file), SJIS);
    }

    // ---- components ----

    static <T extends Component> List<T> find(Container _root, Class<T> _type) {
        // Searches depth first, adding each match before searching inside it, so get(0) is the
        // first match in container order. It walks only child components, not owned dialogs, which
        // is why dialogs are searched from their own root.
        List<T> found = new ArrayList<>();
        for (Component c : _root.getComponents()) {
            if (_type.isInstance(c)) {
                found.add(_type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, _type));
            }
        }
        return found;
    }

    /** Clicks the button with this tooltip on the event thread, as a user would. */
    static void click(Container _root, String _toolTip) throws Exception {
        for (JButton b : find(_root, JButton.class)) {
            if (_toolTip.equals(b.getToolTipText())) {
                // invokeAndWait blocks until doClick has run its listeners on the event thread.
                // Anything the action does synchronously is therefore finished when click returns.
                SwingUtilities.invokeAndWait(() -> b.doClick(0));
                return;
            }
        }
        // A missing tooltip fails the test here rather than letting a later assertion fail with a
        // less clear cause.
        throw new AssertionError("no button " + _toolTip);
    }

    JTabbedPane tabs() {
        return find(this.main, JTabbedPane.class).get(0);
    }

    RSSPanel panel(int _index) {
        // Every tab's component is expected to be an RSSPanel; any other kind would throw
        // ClassCastException.
        return (RSSPanel) tabs().getComponentAt(_index);
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs().getTabCount(); i++) {
            titles.add(tabs().getTitleAt(i));
        }
        return titles;
    }

    static JEditorPane editor(RSSPanel _panel) {
        return find(_panel, JEditorPane.class).get(0);
    }

    /** The text that the panel's page shows. */
    static String page(RSSPanel _panel) throws Exception {
        // getText on the Document yields the rendered text with tags removed and entities decoded,
        // so assertions compare decoded strings like "Tom & <b>Jerry</b>".
        Document doc = editor(_panel).getDocument();
        return doc.getText(0, doc.getLength());
    }

    /** The family and size of the page's body, as "family,size". */
    static String bodyFont(RSSPanel _panel) {
        // Reads the body rule from the pane's HTML style sheet, which is where the chosen font is
        // expected to be applied.
        AttributeSet body = ((HTMLDocument) editor(_panel).getDocument()).getStyleSheet().getRule("body");
        return StyleConstants.getFontFamily(body) + "," + StyleConstants.getFontSize(body);
    }

    static List<Object> items(JComboBox _box) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < _box.getItemCount(); i++) {
            items.add(_box.getItemAt(i));
        }
        return items;
    }

    // ---- jobs ----

    @Test
    public void startLoadsEachFeedInATabWithTheSavedFontAndSystemLook() throws Exception {
        // Nimbus is set first so that the check below can only pass if constructing Main switched
        // to the system look.
        UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
        String atom = write("start.atom.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom Site</title><id>urn:a</id>"
                + "<updated>2026-12-01T12:00:00Z</updated><entry><title>Atom entry</title><id>urn:a:1</id>"
                + "<link href=\"http://example.com/a\"/><updated>2026-12-01T12:00:00Z</updated>"
                + "<summary>atom summary</summary></entry></feed>");
        // A line without a comma is skipped, and a URL keeps its commas.
        writeLines("config.txt", "ニュース," + rss("start,rss.xml", "RSS Site", "RSS entry"), "no comma", "Atom," + atom);
        // The trailing blank line must not stop font.txt from being read.
        writeLines("font.txt", "Serif,18", "");
        this.main = new Main();
        assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
        // Two tabs, not three: "no comma" gives no tab, and the RSS URL with its comma still
        // loads.
        assertEquals(Arrays.asList("ニュース", "Atom"), titles());
        assertTrue(page(panel(0)).contains("RSS entry"));
        assertTrue(page(panel(1)).contains("atom summary"));
        // The Atom tab also uses the saved font, so every panel gets it, not only the first.
        assertEquals("Serif,18", bodyFont(panel(1)));
        for (JButton b : find(this.main, JButton.class)) {
            if (b.getToolTipText() != null) {
                // Each tooltip button's icon must be an ImageIcon whose image finished loading; a
                // missing resource would show as ERRORED, with the tooltip as the message.
                assertEquals(b.getToolTipText(), MediaTracker.COMPLETE, ((ImageIcon) b.getIcon()).getImageLoadStatus());
            }
        }
    }

    @Test
    public void panelShowsSiteTitleEntriesAndCount() throws Exception {
        // The first title is escaped once for XML, so its text in the feed is Tom & <b>Jerry</b>,
        // markup that must appear literally rather than as bold.
        writeLines("config.txt", "Feed," + rss("show.xml", "My Site", "Tom &amp; &lt;b&gt;Jerry&lt;/b&gt;", "Second"));
        this.main = new Main();
        RSSPanel panel = panel(0);
        JScrollPane scroll = find(panel, JScrollPane.class).get(0);
        // The site title is shown padded with one space on each side, on the border of the scroll
        // pane's parent.
        assertEquals(" My Site ", ((TitledBorder) ((JComponent) scroll.getParent()).getBorder()).getTitle());
        String text = page(panel);
        assertTrue(text, text.contains("Tom & <b>Jerry</b>"));
        assertTrue(text.contains("desc 0 Tom & <b>Jerry</b>"));
        // The pubDate must appear in a year, month, day format rather than the RFC 822 form the
        // feed uses.
        assertTrue(text.contains("2026年12月01日"));
        String html = editor(panel).getText();
        // The HTML source keeps the title escaped inside a link whose href is the item's link,
        // confirming the title is escaped before insertion.
        assertTrue(html, html.contains("href=\"http://example.com/0\">Tom &amp; &lt;b&gt;Jerry&lt;/b&gt;</a>"));
        // The count label ends with the number of items, here 2.
        assertTrue(find(panel, JLabel.class).get(0).getText().endsWith("記事数：2"));
    }

    @Test
    public void addDialogAddsAFeedClosesWithoutOneAndKeepsAnEmptyUrl() throws Exception {
        // With no config.txt, Main starts with no tabs.
        Files.deleteIfExists(Paths.get("config.txt"));
        this.main = new Main();
        String url = rss("add.xml", "Site", "Added entry");
        // The add button opens configWindow. Pressing 設定 must add the tab, save config.txt at once
        // and set the field back to null.
        click(this.main, "フィードの追加");
        this.main.configWindow.setRSSFeedName("Added");
        this.main.configWindow.setRSSFeedURL(url);
        click(this.main.configWindow, "設定");
        assertNull(this.main.configWindow);
        assertEquals(Arrays.asList("Added"), titles());
        assertTrue(page(panel(0)).contains("Added entry"));
        assertEquals(Arrays.asList("Added," + url), readLines("config.txt"));

        click(this.main, "フィードの追加");
        // Closing with 閉じる also clears the field but adds no tab.
        click(this.main.configWindow, "閉じる");
        assertNull(this.main.configWindow);
        assertEquals(1, tabs().getTabCount());

        List<LogRecord> logged = new ArrayList<>();
        Logger logger = Logger.getLogger(RSSPanel.class.getName());
        // Captures RSSPanel's log records so the failed load of the empty URL can be checked after
        // the handler is removed.
        Handler handler = new Handler() {
            public void publish(LogRecord _record) { logged.add(_record); }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(handler);
        try {
            click(this.main, "フィードの追加");
            this.main.configWindow.setRSSFeedName("Empty");
            click(this.main.configWindow, "設定");
        } finally {
            logger.removeHandler(handler);
        }
        // A tab with an empty URL is still added and named; only its load fails, logged as a
        // MalformedURLException.
        assertEquals(Arrays.asList("Added", "Empty"), titles());
        assertTrue(logged.get(0).getThrown() instanceof MalformedURLException);

        // The next start reads back every line that was saved, the empty URL's and those after it.
        this.main.addRSSPanel("Last", url);
        // Disposing and rebuilding makes Main read config.txt fresh, so the three titles below
        // prove what was written.
        this.main.dispose();
        this.main = new Main();
        assertEquals(Arrays.asList("Added", "Empty", "Last"), titles());
    }

    /**
     * Volatile because the server thread reads it. It starts at count zero so the initial load by
     * new Main is served at once.
     */
    volatile CountDownLatch gate = new CountDownLatch(0);

    @Test
    public void reloadButtonsReturnAtOnceAndShowTheFeedsNewEntries() throws Exception {
        rss("reload.xml", "Site", "Old entry");
        // Serves reload.xml once the gate opens, as a slow feed server would.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Waits up to 10 seconds for the gate. The await result is ignored, so after a timeout the
        // file is served anyway.
        server.createContext("/", _exchange -> {
            try {
                this.gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
            // The file is read per request, so the copy rewritten in each round below is what gets
            // served.
            byte[] body = Files.readAllBytes(Paths.get("reload.xml"));
            _exchange.sendResponseHeaders(200, body.length);
            _exchange.getResponseBody().write(body);
            _exchange.close();
        });
        server.start();
        try {
            // Port 0 lets the system choose a free port; the URL uses the one actually bound.
            writeLines("config.txt", "Feed,http://localhost:" + server.getAddress().getPort() + "/reload.xml");
            this.main = new Main();
            // Round 0 clicks the panel's own reload button, round 1 the main window's reload-all
            // button.
            Container[] roots = {panel(0), this.main};
            String[] buttons = {"リロード", "すべてリロード"};
            for (int i = 0; i < buttons.length; i++) {
                this.gate = new CountDownLatch(1);
                String entry = "Entry " + i;
                rss("reload.xml", "Site", entry);
                click(roots[i], buttons[i]);
                // click has returned while the server is still held by the gate, so the entry must
                // be absent. This shows the reload does not block the event thread.
                assertFalse(page(panel(0)).contains(entry));
                this.gate.countDown();
                // Polls up to 100 times at 100 ms, about 10 seconds, for the background load to
                // show the new entry.
                for (int t = 0; t < 100 && !page(panel(0)).contains(entry); t++) {
                    Thread.sleep(100);
                }
                assertTrue(page(panel(0)).contains(entry));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void editDialogRenamesTabShowsNewFeedAndRewritesConfig() throws Exception {
        String first = rss("edit-a.xml", "Site A", "Entry A");
        String second = rss("edit-b.xml", "Site B", "Entry B");
        // Both tabs start on the first feed, so only the edit can make Entry B appear in tab 1.
        writeLines("config.txt", "First," + first, "Second," + first);
        this.main = new Main();
        click(panel(1), "フィード設定");
        EditWindow edit = panel(1).editWindow;
        // The edit window opens filled with the tab's current name and URL.
        assertEquals("Second", edit.getRSSFeedName());
        assertEquals(first, edit.getRSSFeed());
        edit.setRSSFeedName("Renamed");
        edit.setRSSFeedURL(second);
        click(edit, "設定");
        assertNull(panel(1).editWindow);
        assertEquals(Arrays.asList("First", "Renamed"), titles());
        assertTrue(page(panel(1)).contains("Entry B"));
        // Only the edited line changes; the other keeps its name and URL.
        assertEquals(Arrays.asList("First," + first, "Renamed," + second), readLines("config.txt"));
    }

    /** Starts on tabs A, B, C and D, all of one feed, and returns its URL. */
    String startWithTabsABCD() throws Exception {
        String url = rss("abcd.xml", "Site", "Entry");
        writeLines("config.txt", "A," + url, "B," + url, "C," + url, "D," + url);
        this.main = new Main();
        return url;
    }

    @Test
    public void deleteRemovesThatTabAndRenumbersTheRest() throws Exception {
        String url = startWithTabsABCD();
        // Deleting tab 1 (B) removes it from both the tab list and config.txt.
        click(panel(1), "このフィードを削除");
        assertEquals(Arrays.asList("A", "C", "D"), titles());
        assertEquals(Arrays.asList("A," + url, "C," + url, "D," + url), readLines("config.txt"));
        // A tab added after a delete gets the next free index, and its delete removes only it.
        this.main.addRSSPanel("E", url);
        // panel(3) is E. Afterwards the tabs and the file are back to A, C, D.
        click(panel(3), "このフィードを削除");
        assertEquals(Arrays.asList("A", "C", "D"), titles());
        assertEquals(Arrays.asList("A," + url, "C," + url, "D," + url), readLines("config.txt"));
    }

    @Test
    public void moveButtonsReorderTabsAndSaveKeepsTheOrder() throws Exception {
        String url = startWithTabsABCD();
        // Traced from A,B,C,D: moving C (index 2) first exchanges it with A, giving C,B,A,D.
        // Moving A forward gives C,A,B,D, moving it back restores C,B,A,D. Moving B (index 1) last
        // exchanges it with D, giving C,D,A,B.
        click(panel(2), "このタブを一番最初に");
        assertEquals(Arrays.asList("C", "B", "A", "D"), titles());
        click(panel(2), "このタブを前に移動");
        assertEquals(Arrays.asList("C", "A", "B", "D"), titles());
        click(panel(1), "このタブを後ろに移動");
        assertEquals(Arrays.asList("C", "B", "A", "D"), titles());
        click(panel(1), "このタブを一番最後に");
        assertEquals(Arrays.asList("C", "D", "A", "B"), titles());
        // save writes lines in the current tab order, not the order they were loaded in.
        this.main.save();
        assertEquals(Arrays.asList("C," + url, "D," + url, "A," + url, "B," + url), readLines("config.txt"));
    }

    @Test
    public void fontWindowListsFontsAndSizesAndAppliesTheChoice() throws Exception {
        writeLines("config.txt", "Feed," + rss("font.xml", "Site", "Entry"));
        writeLines("font.txt", "Serif,18");
        this.main = new Main();
        click(this.main, "フォント設定");
        FontWindow window = this.main.fontWindow;
        // In container order the font list comes first and the size list second.
        List<JComboBox> boxes = find(window, JComboBox.class);
        JComboBox fonts = boxes.get(0);
        JComboBox sizes = boxes.get(1);
        assertEquals(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()), items(fonts));
        assertEquals(Arrays.asList("8", "9", "10", "11", "12", "14", "16", "18", "21", "24"), items(sizes));
        // Both lists start on the values read from font.txt.
        assertEquals("Serif", fonts.getSelectedItem());
        assertEquals("18", sizes.getSelectedItem());
        // Selection changes run on the event thread, like the clicks.
        SwingUtilities.invokeAndWait(() -> {
            fonts.setSelectedItem("Monospaced");
            sizes.setSelectedItem("10");
        });
        click(window, "設定");
        assertNull(this.main.fontWindow);
        // Applying rewrites font.txt as one line and restyles open pages at once.
        assertEquals(Arrays.asList("Monospaced,10"), readLines("font.txt"));
        assertEquals("Monospaced,10", bodyFont(panel(0)));
    }

    @Test
    public void closingTheWindowSavesConfigAndFont() throws Exception {
        String url = rss("close.xml", "Site", "Entry");
        writeLines("config.txt", "Feed," + url);
        writeLines("font.txt", "Serif,18");
        this.main = new Main();
        // Deleting both files first means their reappearance can only come from the closing
        // handler.
        Files.delete(Paths.get("config.txt"));
        Files.delete(Paths.get("font.txt"));
        WindowEvent closing = new WindowEvent(this.main, WindowEvent.WINDOW_CLOSING);
        // Each listener's windowClosing is called directly on the event thread, so the files are
        // written by the time the loop ends.
        for (WindowListener l : this.main.getWindowListeners()) {
            SwingUtilities.invokeAndWait(() -> l.windowClosing(closing));
        }
        assertEquals(Arrays.asList("Feed," + url), readLines("config.txt"));
        assertEquals(Arrays.asList("Serif,18"), readLines("font.txt"));
    }
}
