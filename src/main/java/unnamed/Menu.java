/*
 * Builds the list menus of a shop and pet screen from the canvas's static data and switches
 * PetGameCanvas.screenId to show them. openTabMenu fills tabMenu with tabs, openTabActions fills
 * itemMenu with actions for the current kind, and loadList fills listMenu with rows chosen by mode
 * and kind. Item rows also write their ids and prices into the static shopItemIds and shopPrices
 * arrays in row order.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A menu screen.
 */
public final class Menu
{
	ListMenu tabMenu;
	
	ListMenu itemMenu;

    ListMenu listMenu;
	    
    ListMenu extraMenu;
	
	public static boolean tradeDialogVisible = false;
	
	public static Image arrowImage = null;
	
	private PetGameCanvas game;
	
	/**
	 * A value of 1 makes loadList list what the player holds (bag items or pet slots); any other
	 * value lists the shop stock or the pet list.
	 */
	int mode;
	
	/**
	 * 0 selects item lists and buy labels; every other value, including the -1 set by openTabMenu,
	 * selects pet lists and pet actions.
	 */
	byte kind;
	
	int listIndex;
	
	public Menu(PetGameCanvas c)
	{
		game = c;
	}
	
	public final void loadList()
	{
		String[] items = null;
		int cnt;

		if(mode == 1)
		{
		    int i, entryCount;
		    
			if(kind == 0)
			{
				// 生成背包物品菜单。
				
				cnt = PetGameCanvas.itemBag.countSlots();
				entryCount = 0;
				
				int index = 0;
				
				for(i = 0; i < cnt; ++i)
				{
					int id = PetGameCanvas.itemBag.idAt(i);
					int price = PetGameCanvas.itemValue(id, 3);
					int limit = PetGameCanvas.itemBag.limit;
					
					if(limit > 0)
					{
						++entryCount;
						
						// Selling pays half the item value, rounded down by integer division: a
						// value of 25 gives 12.
						PetGameCanvas.shopPrices[index] = price / 2;
						
						++index;
					}
				}

			    if(entryCount > 0)
				{
					int k = 0;
					
					items = new String[entryCount];
					
					for(i = 0; i < index; ++i)
					{
						// The id is narrowed to a byte, so only its low eight bits are kept; each
						// row reads as name×count / price元.
						PetGameCanvas.shopItemIds[k] = (byte)(PetGameCanvas.itemBag.idAt(i));

						StringBuffer buf = new StringBuffer();
						
						buf.append(PetGameCanvas.itemBag.nameAt(i));
						buf.append("×");
						buf.append(PetGameCanvas.itemBag.countAt(i));
						buf.append(" / ");
						buf.append(PetGameCanvas.shopPrices[i]);
						buf.append("元");
						
						items[k] = buf.toString();
						++k;
					}
				}
			}
		    else
			{
				// 生成宠物背包。
			    
				cnt = PetGameCanvas.petSlots.length;
				entryCount = 0;
				
				// Counting first sizes the array exactly; the second pass packs occupied slots, so
				// [A, null, B] gives rows A and B.
				for(i = 0; i < cnt; ++i)
					if(PetGameCanvas.petSlots[i] != null)
						++entryCount;
				
				if(entryCount > 0)
				{
					int k = 0;
					
					items = new String[entryCount];
					
					for(i = 0; i < cnt; ++i)
					{
						if(PetGameCanvas.petSlots[i] != null)
						{
							StringBuffer buf = new StringBuffer();
							
							Pet pet = PetGameCanvas.petSlots[i];
							buf.append("<<");
							buf.append(pet.name);
							buf.append(">>");

							buf.append("   ");
							// stats[10] is the level, so a row reads like <<name>>   5级.
							buf.append(pet.stats[10]);
							
							buf.append("级");
							
							items[k] = buf.toString();
							++k;
						}
					}
				}
			}
		}
		else if(kind == 0) // 生成可购买的物品菜单。
		{
			int index = 0;
			
			// The stock is fixed at ids 5 through 48, which is 44 rows, each priced at the full
			// item value rather than the halved selling price.
			for(int i = 5; i <= 48; ++i)
			{
				int price = PetGameCanvas.itemValue(i, 3);

				PetGameCanvas.shopItemIds[index] = (byte)i;
				
				PetGameCanvas.shopPrices[index] = price;
				
				++index;
			}

			if(index > 0)
			{
			    items = new String[index];

				for(int i = 0; i < index; ++i)
				{
					StringBuffer buf = new StringBuffer();
					
					buf.append(PetGameCanvas.itemNames[PetGameCanvas.shopItemIds[i]]);

					buf.append(" / ");
					buf.append(PetGameCanvas.shopPrices[i]);
					buf.append("元");
					
					items[i] = buf.toString();
				}
			}
		}
		else // 生成宠物界面。
		{
			// An empty pet list leaves items null, which leads to the no-pets message below.
			if((cnt = PetGameCanvas.petList.getCount()) > 0)
			{
			    items = new String[cnt];
				
				for(int i = 0; i < cnt; ++i)
				{
					StringBuffer buf = new StringBuffer();
					
					Pet pet = PetGameCanvas.petList.get(i);
					buf.append("<<");
					buf.append(pet.name);
					buf.append(">>");
					
					buf.append("   ");
					buf.append(pet.stats[10]);
					
					buf.append("级");
					
					items[i] = buf.toString();
				}
			}
		}
		
		// 生成菜单。
		
		if(kind == 0)
		{
		    // With no rows, return to screen 10 and show a message instead of a list.
		    if(items == null)
			{
				itemMenu = null;
				PetGameCanvas.screenId = 10;

				game.scriptRunner.showDialog("没有任何物品", 2000, false, false);
			}
			else
			{
				listMenu = new ListMenu(items, 0, 25, 6, 1, 150);

				game.showItemDescription(3, 0);

				listMenu.centerX();
				listMenu.framed = true;
				PetGameCanvas.screenId = 18;
			}
		}
		else
		{
		    if(items == null)
			{
				itemMenu = null;
				PetGameCanvas.screenId = 10;
				
				game.scriptRunner.showDialog("没有宠物", 2000, false, false);
			}
			else
		    {
				listMenu = new ListMenu(items, 0, 25, 6, 1, 150);
				listMenu.centerX();
				listMenu.framed = true;
				PetGameCanvas.screenId = 18;
			}
		}
	}
	
	public final void openTabActions()
	{
	    String[] items;
		if(kind == 0)
		{
			items = new String[PetGameCanvas.buyLabels.length];
			for(int i = 0; i < PetGameCanvas.buyLabels.length; ++i)
				items[i] = PetGameCanvas.buyLabels[i];
			
			itemMenu = new ListMenu(items, 0, 40, 2, 1, 78);
			itemMenu.centerX();
			itemMenu.framed = true;
			PetGameCanvas.screenId = 16;
		}
		else
		{
			items = new String[PetGameCanvas.petActions.length];
			
			for(int i = 0; i < PetGameCanvas.petActions.length; ++i)
				items[i] = PetGameCanvas.petActions[i];
			
			itemMenu = new ListMenu(items, 0, 40, 2, 1, 78);
			itemMenu.centerX();
			itemMenu.framed = true;
			PetGameCanvas.screenId = 16;
		}
	}
	
	public final void openTabMenu()
	{
		String[] items = new String[PetGameCanvas.shopTabs.length];
		for(int i = 0; i < PetGameCanvas.shopTabs.length; ++i)
			items[i] = PetGameCanvas.shopTabs[i];
		
		tabMenu = new ListMenu(items, 0, 40, 3, 1, 78);
		tabMenu.centerX();
		tabMenu.framed = true;
		// -1 is not 0, so loadList and openTabActions take their pet branches until kind is set
		// again.
		kind = -1;
		PetGameCanvas.screenId = 16;
	}

}
