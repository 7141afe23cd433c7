package renvitia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import errors.InvalidValue;
import errors.LimitExceeded;
import errors.Locked;
import errors.Missing;
import errors.NotFound;
import errors.Unavailable;
import game.Saga;

/**
 * One realm: its holdings, its people and its year.
 */
public class Unit
{
	//grain one person eats in a year
	private static final int FOOD = 5;

	//grain the barns hold
	static final int BARNS = 35000;

	//gold a person pays in a year at a tax rate of one
	private static final int TAX_BASE = 5;

	//people needed for each title; title n also needs n-1 palaces and cathedrals together
	private static final int[] RANK_POPULATION = {0, 1300, 2000, 3500, 6000, 10000};

	private static final long ONE = Fixed.fromInt(1);

	public String name;
	public boolean computer;
	public String region;

	public int rank = 0;
	public int nextRank = 0;
	public boolean promoted = false;
	//-1 while in play, 0 the people are gone, 1 bankrupt
	public int loseReason = -1;

	public int gold = 10000;
	public int land = 2000;
	public int grain = 15000;
	public int population = 1000;
	public int[] buildings = new int[4];

	public long birthRate = percent(6);
	public long deathRate = percent(2);
	public long growthRate = percent(4);
	public long happiness = percent(70);
	public long crimeRate = percent(5);
	public long taxRate = percent(10);
	public long dutyRate = percent(5);

	public int landLow, landMedium, landHigh;
	public int targetOption = 2;

	public int[] incomes = new int[4];
	public int[] expenses = new int[4];
	public int taxIncome, dutyIncome, upkeep;

	public int goldChange, populationChange, landChange;
	public int[] losses = new int[4];

	public Unit ally = null;
	public boolean allyAccepted = false;
	public int allyMode = 0;
	public int allyValue, allyMin, allyMax, pactMin, pactMax;

	private boolean pact = false;
	private int landTarget;
	private int startGold, startPopulation, startLand;

	public Unit(String name, boolean computer, String region)
	{
		this.name = name;
		this.computer = computer;
		this.region = region;
		landTarget = land;
		survey();
	}

	private static long percent(int value)
	{
		return Fixed.fromInt(value) / 100;
	}

	//land that feeds the people at a poor, a fair and a rich harvest; the army's pay; an ally's share
	private void survey()
	{
		landMedium = population * FOOD / 3;
		landLow = landMedium * 2 / 3;
		landHigh = landMedium * 3 / 2;

		pactMax = population / (pact ? 20 : 10);
		pactMin = pactMax / 2;

		allyMin = (pact ? 10 : 5);
		allyMax = allyMin * 2;
	}

	public final int landPrice(int amount, boolean buy)
	{
		return (int)Fixed.toInt(amount * (buy ? Saga.buyPrice : Saga.sellPrice));
	}

	public final void buyLand(int amount) throws InvalidValue
	{
		int price = landPrice(amount, true);
		if(price > gold)
			throw new InvalidValue();

		gold -= price;
		land += amount;
	}

	public final void sellLand(int amount) throws Locked
	{
		if(amount > land)
			throw new Locked();

		gold += landPrice(amount, false);
		land -= amount;
	}

	public final int grainPrice(int amount, boolean buy)
	{
		return amount * (buy ? 5 : 3) / 10;
	}

	public final void buyGrain(int amount) throws InvalidValue, LimitExceeded
	{
		if(grain + amount > BARNS)
			throw new LimitExceeded();
		int price = grainPrice(amount, true);
		if(price > gold)
			throw new InvalidValue();

		gold -= price;
		grain += amount;
	}

	/**
	 * Returns true when the grain left is short of a year's food and the people riot: each kind
	 * loses a share of its buildings as large as half the shortfall, counted in losses.
	 */
	public final boolean sellGrain(int amount) throws LimitExceeded
	{
		if(amount > grain)
			throw new LimitExceeded();

		grain -= amount;
		gold += grainPrice(amount, false);

		int need = population * FOOD;
		boolean riot = false;
		for(int i = 0; i < buildings.length; i++)
		{
			losses[i] = (grain < need ? buildings[i] * (need - grain) / (need * 2) : 0);
			buildings[i] -= losses[i];
			riot |= losses[i] > 0;
		}
		return riot;
	}

	public final void build(int kind, int count) throws InvalidValue, Missing
	{
		if(Rates.prices[kind] * count > gold)
			throw new InvalidValue();
		if(Rates.grainCosts[kind] * count > grain)
			throw new Missing();

		gold -= Rates.prices[kind] * count;
		grain -= Rates.grainCosts[kind] * count;
		buildings[kind] += count;
	}

	public final void demolish(int kind, int count) throws NotFound
	{
		if(buildings[kind] < count)
			throw new NotFound();

		buildings[kind] -= count;
	}

	public final int pactCost()
	{
		return population / 2;
	}

	//a pact halves the army's pay and doubles what an ally sends
	public final void setPact(boolean pact) throws InvalidValue
	{
		if(pact && !this.pact)
		{
			if(pactCost() > gold)
				throw new InvalidValue();
			gold -= pactCost();
		}
		this.pact = pact;
		survey();
	}

	public final void setLandTarget(int target) throws Unavailable
	{
		if(target > land)
			throw new Unavailable(land);

		landTarget = target;
	}

	//the figures the year's changes are measured from
	public final void beginEvent()
	{
		startGold = gold;
		startPopulation = population;
		startLand = land;
	}

	//the target was checked by setLandTarget; MenuCanvas catches Unavailable here too
	public final void finishTurn(int event) throws Unavailable
	{
		//with an event, beginEvent was called before it was shown
		if(event < 0)
			beginEvent();

		//harvest on the target land, two to four grain an acre, then food
		grain += landTarget * RandomUtil.generator.randomInt(2, 4);
		int need = Math.max(population * FOOD, 1);
		int eaten = Math.min(grain, need);
		grain = Math.min(grain - eaten, BARNS);
		long hunger = ONE - Fixed.div(Fixed.fromInt(eaten), Fixed.fromInt(need));

		//people: taxes, duties, crime and hunger make them unhappy, cathedrals happy
		happiness = MathUtil.clamp((int)(percent(90) - taxRate - dutyRate / 2 - crimeRate / 2 + percent(3) * buildings[3] - hunger), 0, (int)ONE);
		crimeRate = MathUtil.clamp((int)(percent(2) + dutyRate / 2 + (ONE - happiness) / 10), 0, (int)ONE);
		deathRate = percent(2) + hunger * 3 / 10;
		birthRate = (birthRate + percent(3) + happiness * 8 / 100) / 2;
		growthRate = birthRate - deathRate;
		population = Math.max(population + (int)Fixed.toInt(growthRate * population), 0);

		//taxes, duties (markets bring trade), buildings, the army's pay and the fields' work
		taxIncome = (int)Fixed.toInt(taxRate * population * TAX_BASE);
		dutyIncome = (int)Fixed.toInt(dutyRate * (population * 2 + buildings[0] * 200));
		int balance = taxIncome + dutyIncome;
		for(int i = 0; i < buildings.length; i++)
		{
			incomes[i] = buildings[i] * Rates.bonuses[i];
			expenses[i] = buildings[i] * Rates.penalties[i];
			balance += incomes[i] - expenses[i];
		}
		upkeep = RandomUtil.generator.randomInt(pactMin, pactMax) + landTarget / 10;
		gold += balance - upkeep;

		//interest on savings
		if(gold > 0)
			gold += (int)Fixed.toInt(gold * Saga.interestRate);

		Events.applyEvent(this, event);

		goldChange = gold - startGold;
		populationChange = population - startPopulation;
		landChange = land - startLand;

		nextRank = rank;
		while(nextRank + 1 < RANK_POPULATION.length && population >= RANK_POPULATION[nextRank + 1] && buildings[2] + buildings[3] >= nextRank)
			nextRank++;
		promoted = nextRank > rank;

		if(population < 100)
			loseReason = 0;
		else if(gold < 0)
			loseReason = 1;

		survey();
	}

	public final boolean hasWon()
	{
		return rank == RANK_POPULATION.length - 1;
	}

	public final boolean hasLost()
	{
		return loseReason >= 0;
	}

	//the realm as the saved game holds it
	public final void write(DataOutputStream out) throws IOException
	{
		out.writeUTF(name);
		out.writeBoolean(computer);
		out.writeUTF(region);
		out.writeBoolean(pact);
		int[] figures = {rank, nextRank, loseReason, gold, land, grain, population, targetOption, allyMode, taxIncome, dutyIncome, upkeep};
		for(int i = 0; i < figures.length; i++)
			out.writeInt(figures[i]);
		for(int i = 0; i < 4; i++)
		{
			out.writeInt(buildings[i]);
			out.writeInt(incomes[i]);
			out.writeInt(expenses[i]);
		}
		long[] rates = {birthRate, deathRate, growthRate, happiness, crimeRate, taxRate, dutyRate};
		for(int i = 0; i < rates.length; i++)
			out.writeLong(rates[i]);
	}

	public Unit(DataInputStream in) throws IOException
	{
		this(in.readUTF(), in.readBoolean(), in.readUTF());
		pact = in.readBoolean();
		rank = in.readInt();
		nextRank = in.readInt();
		loseReason = in.readInt();
		gold = in.readInt();
		land = in.readInt();
		grain = in.readInt();
		population = in.readInt();
		targetOption = in.readInt();
		allyMode = in.readInt();
		taxIncome = in.readInt();
		dutyIncome = in.readInt();
		upkeep = in.readInt();
		for(int i = 0; i < 4; i++)
		{
			buildings[i] = in.readInt();
			incomes[i] = in.readInt();
			expenses[i] = in.readInt();
		}
		birthRate = in.readLong();
		deathRate = in.readLong();
		growthRate = in.readLong();
		happiness = in.readLong();
		crimeRate = in.readLong();
		taxRate = in.readLong();
		dutyRate = in.readLong();
		landTarget = land;
		survey();
	}
}
