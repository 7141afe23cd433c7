package renvitia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen extends BaseCanvas
{
	private int[] groundTiles = {0, 1, 2, 3, 4};

	private int[] startTile = {5};
	private int[] goalTile = {6};

	//cathedrals
	private int[] cathedralTiles = {7, 8, 9, 10, 11, 12};

	//palaces
	private int[] palaceTiles = {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};

	TileGrid tiles;
	private int offsetX = 0;
	private int offsetY = 0;


	private Game game;

	public Image mapImage;

	/**
	 * The grid is built and the two layers are stamped before any replacement, so start, goal and
	 * ground tiles only go to cells still at -1.
	 */
	public MapScreen(Game game)
	{
		this.game = game;

		System.gc();

		mapImage = Resources.lookupImage("/map.png");

		//create new grid
		System.gc();
		// One column per 500 population, at least 24, and six rows deep: 20000 population gives 40
		// columns, 5000 gives 24.
		tiles = new TileGrid(this, MathUtil.clamp(GameState.game.getPlayer().population / 500, 24, Integer.MAX_VALUE), 6);

		loadLayer(true);
		loadLayer(false);

		// districts[0] and districts[1] set how many empty cells get start and goal tiles; each
		// count must not exceed the cells still at -1, or replaceTiles never finishes.
		tiles.replaceTiles(GameState.game.getPlayer().districts[0], -1, startTile);
		tiles.replaceTiles(GameState.game.getPlayer().districts[1], -1, goalTile);
		// Amount -1 turns every remaining empty cell into ground.
		tiles.replaceTiles(-1, -1, groundTiles);
	}

	private void loadLayer(boolean palace)
	{
		byte[][] stages = new byte[12][35];
		byte[][] palaceStages = new byte[12][35];
		InputStream in;

		//load map stages
		try
		{
			in = stages.getClass().getResourceAsStream("/cathedral.bin");
			for(int i = 0; i < 12; i++)
			{
				stages[i] = new byte[35];
				in.read(stages[i], 0, 35);
			}

			in = palaceStages.getClass().getResourceAsStream("/palace.bin");
			for(int i = 0; i < 12; i++)
			{
				palaceStages[i] = new byte[35];
				in.read(palaceStages[i], 0, 35);
			}
		}
		catch(IOException ioe){}

		//pick a stage for the layer
		int stage = GameState.game.getPlayer().districts[(palace ? 2 : 3)];
		// districts[3] picks the cathedral stage and districts[2] the palace stage; 0 means no
		// layer, and values above 12 are clamped to the last stage.
		if(stage == 0)
			return;

		stage = MathUtil.clamp(stage, 0, (palace ? palaceStages.length : stages.length));

		//create tilegrid
		byte[] layer = (palace ? palaceStages[stage -1] : stages[stage -1]);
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

	public final void drawScene(Painter painter)
	{
		//background
		Resources.drawSprite(painter, Resources.menuImage, 0, 0, Resources.titleRect[0], Resources.titleRect[1], Resources.titleRect[2], Resources.titleRect[3]);
		Resources.drawSprite(painter, Resources.menuImage, 0, getHeight() -16, Resources.footerRect[0], Resources.footerRect[1], Resources.footerRect[2], Resources.footerRect[3]);

		//text
		painter.setFont(Resources.font);
		painter.setColor(0x000000);
		painter.drawString(Resources.lookupString(270), getWidth()/2, 2, Graphics.HCENTER | Graphics.TOP);
		painter.drawString(Resources.lookupString(30), (getWidth()/4*3), getHeight() -12, Graphics.HCENTER | Graphics.TOP);

		//fill
		painter.setColor(0x00FF00);
		painter.fillRect(0, Resources.titleRect[3], getWidth(), getHeight() - Resources.footerRect[3] - Resources.titleRect[3]);

		//map
		tiles.draw(painter);
	}

	public final void keyPressed(int keyCode)
	{
		//back
		if(keyCode == -7)
		{
			Kaiser.mMenu.showOverlay(game);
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
		offsetX = MathUtil.clamp(offsetX, (-tiles.width +1)*29 + getWidth(), 0);
		offsetY = MathUtil.clamp(offsetY, -tiles.height * 29 + getHeight(), 0);

		repaint();
	}
}
