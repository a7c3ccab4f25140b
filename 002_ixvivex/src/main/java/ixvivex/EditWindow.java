/*
 * Reuses the feed window to edit an existing RSSPanel. Apply and close go to that panel instead of
 * adding a new one through Main.
 */
package ixvivex;

public class EditWindow extends ConfigWindow{
    RSSPanel rssPanel;
    
    /**
     * RSSパネル編集ウィンドウ。ConfigWindowを継承する。
     * @param _parent 起動元クラス
     * @param _rssPanel パネル
     */
    public EditWindow(Main _parent, RSSPanel _rssPanel) {
        super(_parent);
        rssPanel = _rssPanel;
    }
    
    // 編集画面を閉じる
    @Override
    public void closeWindow(){
        rssPanel.closeEditWindow();
    }
    
    // 編集の適用
    @Override
    public void apply(){
        rssPanel.setRSSFeedName(super.getRSSFeedName());
        rssPanel.setRSSFeed(super.getRSSFeed());
        // The tab to rename is found by the panel's own index, so its label follows the new title.
        parent.tabRename(rssPanel.getTabIndex(), super.getRSSFeedName());
        closeWindow();
    }
}
