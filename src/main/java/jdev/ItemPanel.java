/*
 * Runs an item menu with three pages (bag, shop and crafting), draws it and handles its keys.
 * showPage picks a page and calls refresh, which counts the worn equipment and loads the page's
 * rows through loadEntries. rowAt then maps one row index onto either a worn slot or an entry, and
 * paint and onSelect both read rows through it. Choosing a row buys or crafts the item, or opens
 * an option list whose action codes sit in slots and whose cursor is the static selected.
 * Equipping goes through wear, which pairs applyItemEffect calls with opposite signs to keep the
 * player's stats in step.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ItemPanel
{
  protected World game;
  protected GameCanvas renderer;
  /**
   * Cursor in the open option list, or -1 when no list is open; it is static, so every panel
   * shares it.
   */
  protected static byte selected = -1;
  /**
   * cursorY is a row index from 0 to listEnd - 1, counting the worn rows first and then the
   * entries.
   */
  protected short cursorX = 0, cursorY = 0;
  /**
   * scrollY is the first row drawn; paint moves it so the cursor stays visible.
   */
  protected short scrollX = 0, scrollY = 0;
  /**
   * Zero until a page has been shown; showPage sets it to 1 or 10, and paint and drawHeader pass
   * it on as the frame and title key.
   */
  protected short tabIndex = 0;
  /**
   * Set to 4 on the crafting page, which makes drawHeader title tab 10 as 合成 rather than 商店.
   */
  public static byte tabMode = 0;
  protected byte pageType = 0;
  /**
   * Rows of 8 bytes, {id, rank or display id, count, type, ...}, rebuilt by loadEntries; null when
   * the page is empty.
   */
  public byte[][] entries;
  /**
   * Action codes of the open options, used as indexes into menuTitles.
   */
  protected byte[] slots;
  protected String[] labels;
  protected String[] options;
  protected byte subIndex;
  /**
   * Number of worn rows at the top of the list; it is nonzero only on the bag page.
   */
  protected short listStart;
  /**
   * Total rows: listStart plus the length of entries.
   */
  protected short listEnd;
  protected byte[] attributes;
  protected byte[] table;
  
  public ItemPanel(World e)
  {
    game = e;
    renderer = e.resources;
    cursorY = 0;
    scrollX = 0;
    scrollY = 0;
    cursorX = 0;
    tabMode = 0;
    tabIndex = 0;
    // onSelect stores at most two codes here.
    slots = new byte[3];
    labels = null;
    options = null;
    subIndex = 0;
    listStart = 0;
    pageType = 0;
    listEnd = 0;
    attributes = new byte[10];
  }
  
  /** The game canvas hands the panel its keys while it is open. */
  void keyPressed(int key)
  {
    // The bag is loaded on the first key or paint.
    if (this.tabIndex == 0) {
      // showPage sets tabIndex to a nonzero value, so this runs only once.
      this.showPage(2);
    }
    // Back key: it first closes an open option list, and only with no list open does it leave the
    // panel.
    if ((key == -7) || (key == Canvas.KEY_NUM0))
    {
      if (ItemPanel.selected >= 0) {
        ItemPanel.selected = -1;
      } else {
        this.reset();
      }
      return;
    }
    // Select key: with a list open it passes the option's index, otherwise the cursor's row.
    if ((key == -5) || (key == Canvas.KEY_NUM5))
    {
      this.onSelect(ItemPanel.selected >= 0 ? ItemPanel.selected : this.cursorY);
      return;
    }
    switch (key)
    {
    case -1: 
    case Canvas.KEY_NUM2: 
    case -2: 
    case Canvas.KEY_NUM8: 
      if (ItemPanel.selected >= 0) {
        // Steps through the options rather than the rows while a list is open.
        ItemPanel.selected = ((byte)GameCanvas.moveCursor(ItemPanel.selected, this.options.length, key, 2));
      } else if (this.listEnd > 0) {
        // With one column, wrapIndex treats the list as a plain column and clamps to the last row.
        // The listEnd check keeps lastIdx from becoming -1 on an empty page.
        this.cursorY = ((short)wrapIndex(this.cursorY, this.listEnd, 1, this.listEnd - 1, key));
      }
      break;
    case -3: 
    case Canvas.KEY_NUM4: 
      // Pages run bag (2), shop (1), crafting (0): pageType is the start value of loadEntries.
      this.showPage((this.pageType + 1) % 3);
      break;
    case -4: 
    case Canvas.KEY_NUM6: 
      // (pageType + 2) % 3 is pageType - 1 modulo 3, so this key runs bag, shop, crafting and
      // back, the reverse of the key above. For example, from crafting (0) it gives the bag (2).
      this.showPage((this.pageType + 2) % 3);
      break;
    }
  }
  
  /**
   * With no option list open, index is the entry: the shop buys it, crafting makes it and the
   * bag opens its options. With the list open, index is the option, run on the cursor's entry.
   */
  void onSelect(int index)
  {
    Player p = this.game.player;
    if (ItemPanel.selected < 0)
    {
      // An empty page or an out-of-range row does nothing.
      if ((index < 0) || (index >= this.listEnd)) {
        return;
      }
      byte[] e = this.rowAt(index);
      if (this.pageType == 1)
      {
        short price = this.getItemPrice(e, index);
        if (p.money < price)
        {
          // Money is left untouched when it falls short.
          this.renderer.showMessage("金钱不足");
          return;
        }
        p.money -= price;
        // For types above 7, equipOffset is added back to the stored id before the item is added.
        p.addItem(e[3] > 7 ? e[0] + p.equipOffset : e[0]);
      }
      else if (this.pageType == 0)
      {
        // Row 0 of the result is the crafted item; rows 1 and 2 are the materials with their
        // counts.
        byte[][] pairs = this.buildSubEntries(e[0], e[3]);
        if (pairs == null) {
          return;
        }
        // Every material is checked before any is used, so a shortage consumes nothing.
        for (int i = 1; i < pairs.length; i++) {
          // Materials live in goodsStock at goodsOffset plus their id, and column 2 holds the
          // count.
          if ((pairs[i][1] > 0) && (p.goodsStock[p.goodsOffset + pairs[i][0]][2] < pairs[i][1]))
          {
            this.renderer.showMessage("材料不足");
            return;
          }
        }
        for (int i = 1; i < pairs.length; i++) {
          if (pairs[i][1] > 0) {
            // Each material's count is taken off, with the type read from column 3 of its stock
            // row.
            this.changeItemCount(p.goodsOffset + pairs[i][0], p.goodsStock[p.goodsOffset + pairs[i][0]][3], -pairs[i][1], 0);
          }
        }
        p.addItem(pairs[0][0]);
      }
      else
      {
        // Only options with code are offered: 装备 for equipment, 使用 for goods that heal, 丢弃
        // for what is carried.
        int n = 0;
        if (e[3] <= 7) {
          this.slots[(n++)] = 0;
        } else if ((e[3] > 12) && (Helpers.lookup(this.renderer.goodsTable, e[0] - p.goodsOffset, 4, 0, null, false) > 0)) {
          this.slots[(n++)] = 2;
        }
        // A worn row thus gets at most 装备, which case 0 below turns into taking it off.
        if (index >= this.listStart) {
          this.slots[(n++)] = 7;
        }
        // Titles follow the codes. For example, a carried weapon gets slots {0, 7}, which shows 装备
        // and 丢弃.
        this.options = new String[n];
        for (int i = 0; i < n; i++) {
          this.options[i] = this.menuTitles[this.slots[i]];
        }
        // Opening the list returns before refresh, so the rows stay as they are.
        ItemPanel.selected = 0;
        return;
      }
      // Reloads the rows so new or spent items and stock counts show at once.
      this.refresh();
      return;
    }
    // With the list open, the action works on the row under the cursor.
    byte[] e = this.rowAt(this.cursorY);
    switch (this.slots[index])
    {
    case 0: 
      // Types below 3 are weapons, 3 to 6 the four set pieces and 7 the last slot.
      if (this.cursorY < this.listStart) {
        // wornSlot finds the slot behind the worn row, and a null item only takes it off.
        this.wear(this.wornSlot(this.cursorY), null);
      } else {
        // For example, type 1 goes to slot 0, type 4 to slot 2 (4 - 2), and type 7 to slot 5.
        this.wear(e[3] < 3 ? 0 : e[3] < 7 ? e[3] - 2 : 5, e);
      }
      break;
    case 2: 
      // Heals stats[3] by goodsTable column 4, capped at stats[5]. For example, 40 + 30 with a cap
      // of 60 gives 60. The stack then loses one.
      p.stats[3] = ((short)Math.min(p.stats[3] + Helpers.lookup(this.renderer.goodsTable, e[0] - p.goodsOffset, 4, 0, null, false), p.stats[5]));
      this.changeItemCount(e[0], e[3], -1, 0);
      break;
    case 7: 
      // Passing e[1] as the rank lets changeItemCount remove the matching equipment copy.
      this.changeItemCount(e[0], e[3], -1, e[1]);
      break;
    }
    // Closes the list before reloading, since the chosen row may be gone.
    ItemPanel.selected = -1;
    this.refresh();
  }
  
  void paint(Graphics g)
  {
    if (this.tabIndex == 0) {
      this.showPage(2);
    }
    Player p = this.game.player;
    // Each row is the font height plus two pixels.
    int h = this.renderer.font.getHeight() + 2;
    // Frame point 0 of the tab gives the top-left corner, and point 1 below gives the bottom edge.
    short[] startXY = this.renderer.getFramePoint(null, this.renderer.menuLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.tabIndex, 0);
    int left = startXY[0];
    int top = startXY[1] + 2;
    int bottom = this.renderer.getFramePoint(null, this.renderer.menuLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.tabIndex, 1)[1];
    // The right edge mirrors the left margin.
    int right = GameCanvas.screenWidth - left;
    this.drawHeader(g, this.tabIndex, 0);
    // Hint 3 sets both bits, so both page arrows are drawn.
    this.drawArrows(g, left, startXY[1], 3);
    g.setFont(this.renderer.font);
    // The two lines at the bottom keep the ingredients and the money.
    int rows = (bottom - top) / h - 2;
    // Keeps the cursor inside the window. For example, with 8 rows, cursorY 10 and scrollY 0,
    // scrollY becomes 3 and rows 3 to 10 are shown.
    if (this.cursorY < this.scrollY) {
      this.scrollY = this.cursorY;
    } else if (this.cursorY >= this.scrollY + rows) {
      this.scrollY = ((short)(this.cursorY - rows + 1));
    }
    // A one-slot array that Helpers.lookup fills with the row's name.
    String[] text = { "" };
    if (this.listEnd == 0)
    {
      g.setColor(16777215);
      g.drawString("无", left + 4, top, Graphics.TOP | Graphics.LEFT);
    }
    for (int i = this.scrollY; (i < this.listEnd) && (i < this.scrollY + rows); i++)
    {
      byte[] e = this.rowAt(i);
      int y = top + (i - this.scrollY) * h;
      // The cursor's row gets a filled bar behind its text.
      if (i == this.cursorY)
      {
        g.setColor(9067052);
        g.fillRect(left + 2, y, right - left - 4, h);
      }
      // Goods read goodsTable; types 8 to 12 are stored past equipOffset except on the crafting
      // page, which keeps item rows.
      if (e[3] > 12) {
        Helpers.lookup(this.renderer.goodsTable, e[0] - p.goodsOffset, 0, 0, text, false);
      } else {
        Helpers.lookup(this.renderer.itemTable, (e[3] > 7) && (this.pageType != 0) ? e[0] + p.equipOffset : e[0], 0, 0, text, false);
      }
      g.setColor(16777215);
      // Worn rows carry the [装] prefix. Types above 7 show their count; the others show the level
      // from getItemLevel.
      g.drawString((i < this.listStart ? "[装]" : "") + text[0] + (e[3] > 7 ? " x" + e[2] : " Lv" + this.getItemLevel(e[0])), left + 4, y + 1, Graphics.TOP | Graphics.LEFT);
      g.drawString("" + this.getItemPrice(e, i), right - 4, y + 1, Graphics.TOP | Graphics.RIGHT);
    }
    if ((this.pageType == 0) && (this.listEnd > 0))
    {
      // The recipe under the cursor gives the material line; type 0 is passed because only ids and
      // counts are read.
      byte[][] pairs = this.buildSubEntries(this.rowAt(this.cursorY)[0], 0);
      String s = "材料";
      for (int i = 1; (pairs != null) && (i < pairs.length); i++) {
        if (pairs[i][1] > 0)
        {
          Helpers.lookup(this.renderer.goodsTable, pairs[i][0], 0, 0, text, false);
          // Each material with a positive count adds its name and count, so the line reads 材料
          // followed by name and count pairs.
          s = s + " " + text[0] + "x" + pairs[i][1];
        }
      }
      g.setColor(16777215);
      g.drawString(s, left + 4, bottom - 2 * h, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(16777215);
    g.drawString("金钱 " + p.money, left + 4, bottom - h, Graphics.TOP | Graphics.LEFT);
    // The option popup opens one row below the cursor, sized for a two-character title.
    if ((ItemPanel.selected >= 0) && (this.options != null))
    {
      int w = this.renderer.font.stringWidth("装备") + 12;
      int y = top + (this.cursorY - this.scrollY + 1) * h;
      this.renderer.drawPanel(g, right - w - 4, y, w, this.options.length * h + 4, 5514019, 16, 16, 0, 7, 1);
      for (int i = 0; i < this.options.length; i++)
      {
        if (i == ItemPanel.selected)
        {
          g.setColor(9067052);
          g.fillRect(right - w - 2, y + 2 + i * h, w - 4, h);
        }
        g.setColor(16777215);
        g.drawString(this.options[i], right - w + 2, y + 3 + i * h, Graphics.TOP | Graphics.LEFT);
      }
    }
    drawSideLabels(g, "确定", "返回", 2, GameCanvas.screenHeight, 16777215);
  }
  
  /** Opens page 2 (bag), 1 (shop) or 0 (crafting) with the cursor on its first entry. */
  final void showPage(int page)
  {
    this.pageType = ((byte)page);
    // drawHeader titles tab 1 as 物品 and tab 10 as the shop or crafting by tabMode.
    this.tabIndex = ((short)(page == 2 ? 1 : 10));
    tabMode = ((byte)(page == 0 ? 4 : 0));
    // Switching pages always closes the option list and puts the cursor on row 0.
    ItemPanel.selected = -1;
    this.cursorY = 0;
    this.scrollY = 0;
    this.refresh();
  }
  
  /** Reloads the page; the bag lists the worn items first, listStart of them. */
  final void refresh()
  {
    this.listStart = 0;
    // Only the bag counts worn items; a filled slot has a nonzero first byte.
    for (int i = 0; (this.pageType == 2) && (i < 6); i++) {
      if (this.game.player.equipment[i][0] > 0) {
        this.listStart = ((short)(this.listStart + 1));
      }
    }
    this.loadEntries(this.pageType);
    this.listEnd = ((short)(this.listStart + (this.entries == null ? 0 : this.entries.length)));
    // Pulls the cursor back after rows vanish. For example, discarding the last of 5 rows moves it
    // from 4 to 3; an empty page puts it at 0.
    if (this.cursorY >= this.listEnd) {
      this.cursorY = ((short)Math.max(0, this.listEnd - 1));
    }
  }
  
  /** The slot of the n-th worn item. */
  final int wornSlot(int n)
  {
    for (int i = 0; i < 6; i++) {
      // n-- compares before it decrements, so the n-th filled slot matches. For example, with
      // slots 0 and 3 filled and n = 1, slot 3 is returned. -1 comes back when fewer than n + 1
      // slots are filled.
      if ((this.game.player.equipment[i][0] > 0) && (n-- == 0)) {
        return i;
      }
    }
    return -1;
  }
  
  /** Row i of the page; a worn item comes as an entry with its plain id. */
  final byte[] rowAt(int i)
  {
    if (i >= this.listStart) {
      return this.entries[(i - this.listStart)];
    }
    byte[] worn = this.game.player.equipment[this.wornSlot(i)];
    // Slots store id + 1 so that 0 means empty; subtracting 1 gives the entry id. The row is a new
    // 8-byte array with fields 5 to 7 set to zero.
    return new byte[] { (byte)(worn[0] - 1), worn[1], worn[2], worn[3], worn[4], 0, 0, 0 };
  }
  
  /**
   * Takes off what slot holds, then wears item (a bag entry) there unless it is null. The effect
   * is taken off while the item is still worn, so a full set loses its bonus with it.
   */
  final void wear(int slot, byte[] item)
  {
    Player p = this.game.player;
    byte[] worn = p.equipment[slot];
    if (worn[0] > 0)
    {
      this.applyItemEffect(worn[0] - 1, worn[3], -1);
      // The taken-off item goes back to the carried list as an 8-byte entry.
      p.equipList.addElement(new byte[] { (byte)(worn[0] - 1), worn[1], worn[2], worn[3], worn[4], 0, 0, 0 });
      for (int i = 0; i < worn.length; i++) {
        worn[i] = 0;
      }
      // attrs[14 + slot] mirrors the worn id + 1, and applyItemEffect reads slots 1 to 4 there for
      // the set check.
      p.attrs[(14 + slot)] = 0;
    }
    if (item == null) {
      return;
    }
    // Removes the first carried copy with the same id and rank, so the item is not both carried
    // and worn.
    for (int i = 0; i < p.equipList.size(); i++)
    {
      byte[] carried = (byte[])p.equipList.elementAt(i);
      if ((carried[0] == item[0]) && (carried[1] == item[1]))
      {
        p.equipList.removeElementAt(i);
        break;
      }
    }
    worn[0] = ((byte)(item[0] + 1));
    for (int i = 1; i < 5; i++) {
      worn[i] = item[i];
    }
    // attrs is updated before the effect is applied, so a set completed by this piece counts it at
    // once.
    p.attrs[(14 + slot)] = worn[0];
    this.applyItemEffect(item[0], item[3], 1);
  }
  
  final void drawHeader(Graphics g, int tab, int offset)
  {
    short[] startXY = this.renderer.getFramePoint(null, this.renderer.menuLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, tab, 0);
    short startX = startXY[0];
    short startY = startXY[1];
    short[] endXY = this.renderer.getFramePoint(null, this.renderer.menuLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, tab, 1);
    // The panel is centred, with its width equal to the screen minus twice the left margin.
    this.renderer.drawPanel(g, startX, startY, GameCanvas.screenWidth - (startX << 1), endXY[1] - startY, 5514019, 16, 16, 0, 7, 1);
    this.renderer.drawFrame(g, this.renderer.menuSprite, GameCanvas.screenWidth / 2, startY, 4, -1, null);
    
    String s = "";
    switch (tab)
    {
    case 0: 
      s = "属性";
      break;
    case 1: 
      s = "物品";
      break;
    case 2: 
      s = "技能";
      break;
    case 3: 
      s = "任务";
      break;
    case 4: 
      s = "地图";
      break;
    case 5: 
      s = "勋章";
      break;
    case 6: 
      s = "系统";
      break;
    case 7: 
      s = "英雄城";
      break;
    case 8: 
      s = "菜单";
      break;
    case 10: 
      if (tabMode == 4) {
        s = "合成";
      } else {
        s = "商店";
      }
      break;
    }
    // The title is centred horizontally and drawn 26 pixels above the panel.
    GameCanvas.drawOutlinedString(s, GameCanvas.screenWidth / 2 - this.renderer.font.stringWidth(s) / 2, startY - 26, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
  }
  
  final void drawArrows(Graphics g, int margin, int top, int hint)
  {
    // Bit 1 draws the left arrow and bit 2 draws the right one, at mirrored margins.
    if ((hint & 0x1) != 0) {
      this.renderer.drawFrame(g, this.renderer.menuSprite, margin + 3, top - 14 - 5, 5, 0, null);
    }
    if ((hint & 0x2) != 0) {
      this.renderer.drawFrame(g, this.renderer.menuSprite, GameCanvas.screenWidth - margin - 14 - 3, top - 14 - 5, 5, 1, null);
    }
  }
  
  static void drawSideLabels(Graphics g, String left, String right, int margin, int y, int stroke)
  {
    g.setColor(stroke);
    // The clip is reset first so labels are not cut off by an earlier clip.
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    if (left != null) {
      g.drawString(left, margin, y - 2, Graphics.BOTTOM | Graphics.LEFT);
    }
    if (right != null) {
      g.drawString(right, GameCanvas.screenWidth - margin, y - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }
  
  final short measureGap(int gapStartIdx, int baseColumn, int gapEndIdx, int xOffset, boolean type)
  {
    short gapStartY = this.renderer.getFramePoint(null, this.renderer.menuLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, gapStartIdx, 2)[1];
    // Returns the vertical distance from point 2 of frame gapStartIdx to point 3 of frame
    // gapEndIdx.
    return (short)(this.renderer.getFramePoint(null, this.renderer.menuLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, gapEndIdx, 3)[1] - gapStartY);
  }
  
  static int wrapIndex(int idx, int numRows, int columns, int lastIdx, int dir)
  {
    // idx is split into a row and a column; with columns = 1 the column is always 0.
    int col = idx % columns;
    int row = idx / columns;
    switch (dir)
    {
    case -4: 
    case Canvas.KEY_NUM4: 
      if (row + 1 < numRows) {
        col = GameCanvas.moveCursor(col, columns, dir, 5);
      } else {
        // lastIdx % columns + 1 is the width of the last row. For example, with 4 columns and
        // lastIdx 9 the last row holds 2 items.
        col = GameCanvas.moveCursor(col, lastIdx % columns + 1, dir, 5);
      }
      break;
    case -3: 
    case Canvas.KEY_NUM6: 
      if (row + 1 < numRows) {
        col = GameCanvas.moveCursor(col, columns, dir, 5);
      } else {
        col = GameCanvas.moveCursor(col, lastIdx % columns + 1, dir, 5);
      }
      break;
    case -2: 
    case Canvas.KEY_NUM8: 
      if (col < lastIdx % columns + 1) {
        row = GameCanvas.moveCursor(row, numRows, dir, 2);
      } else {
        row = GameCanvas.moveCursor(row, numRows, dir, 2);
      }
      break;
    case -1: 
    case Canvas.KEY_NUM2: 
      row = GameCanvas.moveCursor(row, numRows, dir, 2);
      break;
    case Canvas.KEY_NUM1: 
    case Canvas.KEY_NUM3: 
    {
      // keys 1 and 3 move the cursor sideways
      int sideDir;
      // Key 1 moves like -3 and key 3 like -4.
      if (dir == Canvas.KEY_NUM1) {
        sideDir = -3;
      } else {
        sideDir = -4;
      }
      if (row + 1 < numRows) {
        col = GameCanvas.moveCursor(col, columns, sideDir, 5);
      } else {
        col = GameCanvas.moveCursor(col, lastIdx % columns + 1, sideDir, 5);
      }
      break;
    }
    default: 
      break;
    }
    // A move past the end returns lastIdx. For example, row 2 column 3 with 4 columns gives 11,
    // which is past 9, so 9 is returned.
    if (row * columns + col > lastIdx) {
      return lastIdx;
    }
    return row * columns + col;
  }
  
  final void reset()
  {
    // Returns the game to renderer.savedState, then drops queued events and held keys as the panel
    // closes.
    this.game.changeState(0, this.renderer.savedState, true);
    ItemPanel.selected = -1;
    this.game.pendingEvents.removeAllElements();
    this.renderer.clearKeys();
  }
  
  final void loadEntries(int start)
  {
    int i = 0;int idx = 0;int cnt = 0;
    this.entries = null;
    byte[] item;
    if (start == 1)
    {
      // Rows run from 0 to itemTable.size() / 2 - 2, and column 12 is a mask with one bit per
      // role. For example, with roleIndex 2 a value of 5 (binary 101) gives 5 >> 2 & 1 = 1, so the
      // item is listed.
      for (i = 0; i <= this.game.resources.itemTable.size() / 2 - 2; i++) {
        if ((Helpers.lookup(this.renderer.itemTable, i, 12, 0, null, false) >> this.game.roleIndex & 1) == 1) {
          cnt++;
        }
      }
      if (cnt > 0)
      {
        // A first pass counts the rows so the array can be sized before the second pass fills it.
        this.entries = new byte[cnt][8];
        idx = 0;
        for (i = 0; i <= this.game.resources.itemTable.size() / 2 - 2; i++) {
          if ((Helpers.lookup(this.renderer.itemTable, i, 12, 0, null, false) >> this.game.roleIndex & 1) == 1)
          {
            int type = Helpers.lookup(this.renderer.itemTable, i, 1, 0, null, false);
            // Ids at or past equipOffset are stored relative to it, and field 1 repeats the
            // relative id.
            if (i >= this.game.player.equipOffset)
            {
              this.entries[idx][0] = ((byte)(i - this.game.player.equipOffset));
              this.entries[idx][1] = this.entries[idx][0];
            }
            else
            {
              this.entries[idx][0] = ((byte)i);
              this.entries[idx][1] = 0;
            }
            this.entries[idx][2] = 1;
            this.entries[idx][3] = ((byte)type);
            this.entries[idx][4] = 0;
            this.entries[idx][5] = 0;
            this.entries[idx][6] = 0;
            this.entries[idx][7] = 0;
            idx++;
          }
        }
      }
    }
    else if (start == 2)
    {
      for (i = 0; i < this.game.player.goodsStock.length; i++) {
        if (this.game.player.goodsStock[i][2] > 0) {
          cnt++;
        }
      }
      // The bag size is the number of goods stacks with a positive count plus the size of the
      // whole carried equipment list.
      if ((cnt += this.game.player.equipList.size()) > 0)
      {
        this.entries = new byte[cnt][8];
        idx = 0;
        for (i = 0; i < this.game.player.equipList.size(); i++) {
          if ((item = (byte[])this.game.player.equipList.elementAt(i))[2] > 0)
          {
            this.entries[idx][0] = item[0];
            this.entries[idx][1] = item[1];
            this.entries[idx][2] = item[2];
            this.entries[idx][3] = item[3];
            this.entries[idx][4] = item[4];
            this.entries[idx][5] = item[5];
            this.entries[idx][6] = item[6];
            this.entries[idx][7] = item[7];
            idx++;
          }
        }
        for (i = 0; i < this.game.player.goodsStock.length; i++) {
          if (this.game.player.goodsStock[i][2] > 0)
          {
            this.entries[idx][0] = ((byte)i);
            // Types below 13 use their own index as field 1; the others take goodsTable column 1
            // plus goodsOffset.
            if (this.game.player.goodsStock[i][3] < 13) {
              this.entries[idx][1] = ((byte)i);
            } else {
              this.entries[idx][1] = ((byte)(Helpers.lookup(this.renderer.goodsTable, i - this.game.player.goodsOffset, 1, 0, null, false) + this.game.player.goodsOffset));
            }
            this.entries[idx][2] = this.game.player.goodsStock[i][2];
            this.entries[idx][3] = this.game.player.goodsStock[i][3];
            this.entries[idx][4] = 0;
            this.entries[idx][5] = 0;
            this.entries[idx][6] = 0;
            this.entries[idx][7] = 0;
            idx++;
          }
        }
      }
    }
    else
    {
      for (i = 0; i < this.game.player.unlockFlags.length; i++)
      {
        byte id = (byte)Helpers.lookup(this.renderer.recipeTable, i, 0, 0, null, false);
        // A recipe is listed when its column 0 is not -1 and either its row or its result id is
        // unlocked.
        if ((id != -1) && ((this.game.player.unlockFlags[i] == 1) || (this.game.player.unlockFlags[id] == 1))) {
          cnt++;
        }
      }
      if (cnt > 0)
      {
        this.entries = new byte[cnt][8];
        idx = 0;
        for (i = 0; i < this.game.player.unlockFlags.length; i++)
        {
          byte id = (byte)Helpers.lookup(this.renderer.recipeTable, i, 0, 0, null, false);
          if ((id != -1) && ((this.game.player.unlockFlags[i] == 1) || (this.game.player.unlockFlags[id] == 1)))
          {
            this.entries[idx][0] = ((byte)i);
            // Rank is the highest rank of any carried or worn copy of the result. For example,
            // carried rank 2 and worn rank 3 give 3.
            byte rank = 0;
            for (int j = 0; j < this.game.player.equipList.size(); j++)
            {
              item = (byte[])this.game.player.equipList.elementAt(j);
              if ((id == item[0]) && (item[1] > rank)) {
                rank = item[1];
              }
            }
            for (int j = 0; j < 6; j++) {
              // Worn ids are stored plus one, so the result id is compared with the slot value
              // minus one.
              if ((id == this.game.player.equipment[j][0] - 1) && (this.game.player.equipment[j][1] > rank)) {
                rank = this.game.player.equipment[j][1];
              }
            }
            this.entries[idx][1] = rank;
            this.entries[idx][2] = 1;
            this.entries[idx][3] = ((byte)Helpers.lookup(this.renderer.itemTable, i, 1, 0, null, false));
            this.entries[idx][4] = 0;
            this.entries[idx][5] = 0;
            this.entries[idx][6] = 0;
            this.entries[idx][7] = 0;
            idx++;
          }
        }
      }
    }
  }
  
  final short getItemPrice(byte[] entry, int i)
  {
    short price;
    // Types above 12 price from goodsTable column 3. Types 8 to 12 use itemTable column 11 at the
    // id plus equipOffset, and the rest use the plain id.
    if (entry[3] > 12) {
      price = (short)Helpers.lookup(this.game.resources.goodsTable, entry[0] - this.game.player.goodsOffset, 3, 0, null, false);
    } else if (entry[3] > 7) {
      price = (short)Helpers.lookup(this.game.resources.itemTable, entry[0] + this.game.player.equipOffset, 11, 0, null, false);
    } else {
      price = (short)Helpers.lookup(this.game.resources.itemTable, entry[0], 11, 0, null, false);
    }
    return price;
  }
  
  final void changeItemCount(int idx, int type, int increment, int rank)
  {
    // types up to 7 are single equipment entries, the rest are stacked goods
    if (type <= 7)
    {
      // Equipment is not counted: the first entry whose id and rank both match is removed, and -1
      // is logged whatever increment was given.
      for (int i = 0; i < this.game.player.equipList.size(); i++)
      {
        byte[] item;
        if (((item = (byte[])this.game.player.equipList.elementAt(i))[0] == idx) && (item[1] == rank))
        {
          this.game.itemLogger.record(idx, type, -1, false);
          this.game.player.equipList.removeElementAt(i);
          return;
        }
      }
      return;
    }
    // Taking from an empty stack does nothing and logs nothing.
    if ((increment < 0) && (this.game.player.goodsStock[idx][2] <= 0)) {
      return;
    }
    this.game.itemLogger.record(idx, type, increment, false);
    // The log records the requested change, and the count is then clamped at zero. For example, a
    // count of 1 with increment -3 ends at 0.
    this.game.player.goodsStock[idx][2] += increment;
    if (this.game.player.goodsStock[idx][2] <= 0) {
      this.game.player.goodsStock[idx][2] = 0;
    }
  }
  
  /**
   * Every value added is multiplied by sign, so a second call with the opposite sign undoes the
   * first. A negative itemIndex does nothing.
   */
  final void applyItemEffect(int itemIndex, int type, int sign)
  {
    if (itemIndex < 0) {
      return;
    }
    int harmonyLevel = 0;
    // Types 3 to 6 are the set pieces; their own column-6 and column-8 values are not read.
    if ((type > 2) && (type < 7))
    {
      // A full set means slots 1 to 4 all hold pieces with the same positive set id. harmonyLevel
      // is only compared with zero below.
      if ((this.game.player.attrs[15] != 0) && 
        (this.game.setIdOf(this.game.player.attrs[15]) > 0) && 
        (this.game.setIdOf(this.game.player.attrs[15]) == this.game.setIdOf(this.game.player.attrs[16])) && 
        (this.game.setIdOf(this.game.player.attrs[15]) == this.game.setIdOf(this.game.player.attrs[17])) && 
        (this.game.setIdOf(this.game.player.attrs[15]) == this.game.setIdOf(this.game.player.attrs[18]))) {
        harmonyLevel = 25;
      }
      // Bits 0 to 4 pick stats[5] to stats[9], and their values are packed from column 3. For
      // example, mask 10010 sends column 3 to stats[6] and column 4 to stats[9], and adds three
      // times column 4 to stats[5].
      byte statMask = (byte)Helpers.lookup(this.game.resources.itemTable, itemIndex, 2, 0, null, false);
      short armour = (short)Helpers.lookup(this.game.resources.itemTable, itemIndex, 7, 0, null, false);
      this.game.player.stats[12] += armour * sign;
      int cnt = 0;
      if (statMask > 0) {
        for (int i = 0; i < 5; i++) {
          if ((statMask >> i & 0x1) == 1)
          {
            short n = (short)Helpers.lookup(this.game.resources.itemTable, itemIndex, cnt + 3, 0, null, false);
            this.game.player.stats[(i + 5)] += n * sign;
            if (i == 4) {
              this.game.player.stats[5] += n * sign * 3;
            }
            cnt++;
          }
        }
      }
      // With a full set, every worn piece in slots 1 to 4 adds its column-8 bonuses, so wearing or
      // removing one piece adds or takes off the whole set's bonus.
      for (int i = 1; i < 5; i++)
      {
        byte bonusMask;
        if ((harmonyLevel > 0) && ((bonusMask = (byte)Helpers.lookup(this.game.resources.itemTable, this.game.player.attrs[(i + 14)] - 1, 8, 0, null, false)) > 0) && (harmonyLevel > 0))
        {
          cnt = 0;
          for (int j = 0; j < 8; j++) {
            if ((bonusMask >> j & 0x1) == 1)
            {
              short n = (short)Helpers.lookup(this.game.resources.itemTable, this.game.player.attrs[(i + 14)] - 1, cnt + 9, 0, null, false);
              this.game.player.counters[j] += n * sign;
              cnt++;
            }
          }
        }
      }
      return;
    }
    // Only types outside 3 to 6 add column 6 to stats[21] and their own column-8 bonuses.
    short baseAtk = (short)Helpers.lookup(this.game.resources.itemTable, itemIndex, 6, 0, null, false);
    this.game.player.stats[21] += baseAtk * sign;
    short armour = (short)Helpers.lookup(this.game.resources.itemTable, itemIndex, 7, 0, null, false);
    this.game.player.stats[12] += armour * sign;
    byte statMask = (byte)Helpers.lookup(this.game.resources.itemTable, itemIndex, 2, 0, null, false);
    int cnt = 0;
    if (statMask > 0) {
      for (int i = 0; i < 5; i++) {
        if ((statMask >> i & 0x1) == 1)
        {
          short n = (short)Helpers.lookup(this.game.resources.itemTable, itemIndex, cnt + 3, 0, null, false);
          this.game.player.stats[(i + 5)] += n * sign;
          if (i == 4) {
            this.game.player.stats[5] += n * sign * 3;
          }
          cnt++;
        }
      }
    }
    byte bonusMask;
    // Bits 0 to 7 pick the counters, with their values packed from column 9 onward.
    if ((bonusMask = (byte)Helpers.lookup(this.game.resources.itemTable, itemIndex, 8, 0, null, false)) > 0)
    {
      cnt = 0;
      for (int i = 0; i < 8; i++) {
        if ((bonusMask >> i & 0x1) == 1)
        {
          short n = (short)Helpers.lookup(this.game.resources.itemTable, itemIndex, cnt + 9, 0, null, false);
          this.game.player.counters[i] += n * sign;
          cnt++;
        }
      }
    }
  }
  
  final byte getItemLevel(int itemIndex)
  {
    // Column 14 of the item's row is its level.
    return (byte)Helpers.lookup(this.renderer.itemTable, itemIndex, 14, 0, null, false);
  }
  
  /**
   * Returns null when column 0 of the recipe row is -1. Otherwise it returns three rows of {id,
   * count, display, type}.
   */
  final byte[][] buildSubEntries(int itemIndex, int type)
  {
    byte[][] pairs = null;
    // Returns null whenever Actor.checkString3() is true, before the table is read.
    if (Actor.checkString3()) {
      return null;
    }
    byte resultId;
    if ((resultId = (byte)Helpers.lookup(this.renderer.recipeTable, itemIndex, 0, 0, null, false)) != -1)
    {
      pairs = new byte[3][4];
      for (int i = 0; i < pairs.length; i++) {
        if (i == 0)
        {
          // Row 0 is the result: its id comes from column 0, its count is 1, and its display value
          // is the id.
          byte id = (byte)Helpers.lookup(this.renderer.recipeTable, itemIndex, i, 0, null, false);
          pairs[i][0] = id;
          pairs[i][1] = 1;
          pairs[i][2] = id;
          pairs[i][3] = ((byte)type);
        }
        else
        {
          // Material i reads its id from column 2i - 1 and its count from column 2i, so material 1
          // uses columns 1 and 2 and material 2 uses columns 3 and 4.
          byte id = (byte)Helpers.lookup(this.renderer.recipeTable, itemIndex, 1 + (i - 1 << 1), 0, null, false);
          byte count = (byte)Helpers.lookup(this.renderer.recipeTable, itemIndex, i << 1, 0, null, false);
          pairs[i][0] = id;
          pairs[i][1] = count;
          pairs[i][2] = ((byte)Helpers.lookup(this.renderer.goodsTable, id, 1, 0, null, false));
          pairs[i][3] = ((byte)type);
        }
      }
    }
    return pairs;
  }
  
  final void clearAttributes()
  {
    // Sets every byte of attributes back to zero.
    for (int i = 0; i < this.attributes.length; i++) {
      this.attributes[i] = 0;
    }
  }
  
  /**
   * Indexed by the action codes in slots; onSelect only ever offers codes 0, 2 and 7.
   */
  String[] menuTitles = {
  	"装备","加点","使用","快捷","附魔","镶嵌","说明","丢弃"
  };
}
