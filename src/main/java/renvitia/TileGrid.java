package renvitia;

class TileGrid
{

	//grid
	public int width;
	public int height;
	public int[] tiles;

	//parent
	private final MapScreen owner;

	//creates a new empty grid
	public TileGrid(MapScreen owner, int width, int height)
	{
		this.owner = owner;
		this.width = width;
		this.height = height;

		this.tiles = new int[width * height];
		fill(-1);
	}

	//build grid from tile codes, mapped through the types array
	public TileGrid(MapScreen owner, byte[] codes, int ignore, int[] types, int width, int height)
	{
		this.owner = owner;
		this.width = width;
		this.height = height;
		tiles = new int[width * height];

		//codes that map to -1 stay empty
		for(int i = 0; i < tiles.length; i++)
		{
			// With ignore -1, byte 0 stays empty and byte n takes types[n-1]; codes needs at
			// least width*height entries.
			if(codes[i] + ignore == -1)
				tiles[i] = -1;
			else
				tiles[i] = types[codes[i] + ignore];
		}
	}

	//fill with type
	public final void fill(int type)
	{
		for(int i = 0; i < tiles.length; i++)
			tiles[i] = type;
	}

	//replace (int) number of (int) type with (int)'s in array
	public final void replaceTiles(int amount, int type, int[] array)
	{
		//store pos array
		int[] typePositions = new int[tiles.length];

		//count and store all of that type
		int total = 0;
		for(int i = 0; i < tiles.length; i++)
		{
			if(tiles[i] == type)
			{
				typePositions[total] = i;
				total++;
			}
		}

		//if amount is negative, use total
		if(amount < 0)
			amount = total;

		//swap amount tiles
		int position;
		// Each pick retries until it lands on a cell still holding type, so no cell is replaced
		// twice; an amount above the match count never ends (with no match at all the draw fails).
		for(int i = 0; i < amount; i++)
		{
			do
			{
				position = typePositions[RandomUtil.generator.randomInt(0, total -1)];
			}
			while(tiles[position] != type);

			tiles[position] = array[RandomUtil.generator.randomInt(0, array.length -1)];
		}
	}

	//draw grid to painter
	public final void draw(Painter painter)
	{
		//determine begin and end columns
		int begin = (-owner.getOffsetX() / 29);
		// Visible columns come from the scroll offset: offset -87 on a 176-wide screen draws
		// columns 3 through 9.
		int end = 1 + begin + (owner.getWidth() / 29);

		if(begin < 0)
			begin = 0;

		if(end > width)
			end = width;

		int startingX = owner.getOffsetX();
		int startingY = 16;


		//draw columns
		for(int x = begin; x < end; x++)
		{
			//draw in column
			for(int y = 0; y < height; y++)
			{
				int tile = tiles[x + (y * width)];

				if(tile >= 0)
				{
					//draw this tile
					int sX, sY;
					// Tiles 0 to 11 sit in the first 29-pixel column of the map image and 12
					// upward in the second; tile 15 comes from (29, 87).
					if(tile >= 12)
					{
						sX = 29;
						sY = ((tile -12) * 29);
					}
					else
					{
						sX = 0;
						sY = tile * 29;
					}

					MenuCanvas.drawSprite(painter, owner.mapImage, x*29 + startingX, y*29 + startingY, sX, sY, 29, 29);
				}
			}
		}
	}

	/**
	 * Copies every cell of object, -1 included, with its top-left at locX, locY; cells past the
	 * right or bottom edge are dropped, so locations must not be negative.
	 */
	public final void stamp(TileGrid object, int locX, int locY)
	{
		for(int x = 0; x < object.width; x++)
		{
			if(x+locX < width)
				for(int y = 0; y < object.height; y++)
				{
					if(y+locY < height)
						tiles[(x+locX) + ((y+locY) * width)] = object.tiles[x + (y * object.width)];
				}
		}
	}
}
