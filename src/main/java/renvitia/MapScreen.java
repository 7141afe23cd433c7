package renvitia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Saga;

public class MapScreen extends Screen
{
	private int[] groundTiles = {0, 1, 2, 3, 4};

	private int[] marketTile = {5};
	private int[] millTile = {6};

	//cathedrals
	private int[] cathedralTiles = {7, 8, 9, 10, 11, 12};

	//palaces
	private int[] palaceTiles = {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};

	TileGrid tiles;
	private int offsetX = 0;
	private int offsetY = 0;


	private OptionMenu gameMenu;

	public Image mapImage;

	/**
	 * The grid is built and the two layers are stamped before any replacement, so market, mill and
	 * ground tiles only go to cells still at -1.
	 */
	public MapScreen(OptionMenu gameMenu)
	{
		this.gameMenu = gameMenu;

		System.gc();

		mapImage = MenuCanvas.loadImage("/map.png");

		//create new grid
		System.gc();
		// One column per 500 population, at least 24, and six rows deep: 20000 population gives 40
		// columns, 5000 gives 24.
		tiles = new TileGrid(this, MathUtil.clamp(Saga.current().population / 500, 24, Integer.MAX_VALUE), 6);

		loadLayer(true);
		loadLayer(false);

		// buildings[0] and buildings[1] set how many empty cells get market and mill tiles; each
		// count must not exceed the cells still at -1, or replaceTiles never finishes.
		tiles.replaceTiles(Saga.current().buildings[0], -1, marketTile);
		tiles.replaceTiles(Saga.current().buildings[1], -1, millTile);
		// Amount -1 turns every remaining empty cell into ground.
		tiles.replaceTiles(-1, -1, groundTiles);
	}

	private void loadLayer(boolean palace)
	{
		byte[][] cathedralStages = new byte[12][35];
		byte[][] palaceStages = new byte[12][35];
		InputStream in = null;

		//load map stages
		try
		{
			in = cathedralStages.getClass().getResourceAsStream("/cathedral.bin");
			for(int i = 0; i < 12; i++)
			{
				cathedralStages[i] = new byte[35];
				in.read(cathedralStages[i], 0, 35);
			}
			in.close();

			in = palaceStages.getClass().getResourceAsStream("/palace.bin");
			for(int i = 0; i < 12; i++)
			{
				palaceStages[i] = new byte[35];
				in.read(palaceStages[i], 0, 35);
			}
		}
		catch(IOException ioe){}
		finally
		{
			try { if(in != null) in.close(); } catch(IOException ioe){}
		}

		//pick a stage for the layer
		int stage = Saga.current().buildings[(palace ? 2 : 3)];
		// buildings[3] picks the cathedral stage and buildings[2] the palace stage; 0 means no
		// layer, and values above 12 are clamped to the last stage.
		if(stage == 0)
			return;

		stage = MathUtil.clamp(stage, 0, (palace ? palaceStages.length : cathedralStages.length));

		//create tilegrid
		byte[] layer = (palace ? palaceStages[stage -1] : cathedralStages[stage -1]);
		// Each stage holds 35 codes for a 7 by 5 block; code 0 stays empty and code n becomes
		// entry n-1 of the tile list.
		TileGrid grid = new TileGrid(this, layer, -1, (palace ? palaceTiles : cathedralTiles), 7, 5);

		//place tilegrid
		int locX = RandomUtil.generator.randomInt((palace ? 0 : tiles.width/2), (palace ? tiles.width/2 -7 : tiles.width -7));
		int locY = RandomUtil.generator.randomInt(0, tiles.height -5);

		tiles.stamp(grid, locX, locY);

	}

	//horizontal scroll position, read by the tile grid when drawing
	final int getOffsetX()
	{
		return offsetX;
	}

	public final void paint(Painter painter)
	{
		//background
		MenuCanvas.drawSprite(painter, MenuCanvas.menuBackground, 0, 0, MenuCanvas.panelRect[0], MenuCanvas.panelRect[1], MenuCanvas.panelRect[2], MenuCanvas.panelRect[3]);
		MenuCanvas.drawSprite(painter, MenuCanvas.menuBackground, 0, getHeight() -16, MenuCanvas.buttonRect[0], MenuCanvas.buttonRect[1], MenuCanvas.buttonRect[2], MenuCanvas.buttonRect[3]);

		//text
		painter.setFont(MenuCanvas.menuFont);
		painter.setColor(0x000000);
		painter.drawString(MenuCanvas.getString(270), getWidth()/2, 2, Graphics.HCENTER | Graphics.TOP);
		painter.drawString(MenuCanvas.getString(30), (getWidth()/4*3), getHeight() -12, Graphics.HCENTER | Graphics.TOP);

		//fill
		painter.setColor(0x00FF00);
		painter.fillRect(0, MenuCanvas.panelRect[3], getWidth(), getHeight() - MenuCanvas.buttonRect[3] - MenuCanvas.panelRect[3]);

		//map
		tiles.draw(painter);
	}

	public final void keyPressed(int keyCode)
	{
		//back
		if(keyCode == -7)
		{
			Kaiser.mMenu.showMenu(gameMenu);
			Kaiser.mDisplay.setCurrent(Kaiser.mMenu);
		}

		//scroll with number keys or the device's arrow key codes
		if(keyCode == Canvas.KEY_NUM6 || keyCode == -4)
			offsetX -= 29;

		if(keyCode == Canvas.KEY_NUM4 || keyCode == -3)
			offsetX += 29;

		if(keyCode == Canvas.KEY_NUM8 || keyCode == -2)
			offsetY -= 29;

		if(keyCode == Canvas.KEY_NUM2 || keyCode == -1)
			offsetY += 29;

		//bound
		offsetX = MathUtil.clamp(offsetX, -tiles.width * 29 + getWidth(), 0);
		offsetY = MathUtil.clamp(offsetY, -tiles.height * 29 + getHeight(), 0);

		repaint();
	}
}
