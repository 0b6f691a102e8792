/*
 * Maps an integer font index to a font file path through a single switch that keeps no state.
 */
package com.vp.alarmClockPlusV2;

public class fontName {
	/**
	 * Indexes 0 to 17 each map to a distinct file. Renumbering a case changes which file every
	 * caller passing that number receives, while adding a case at 18 leaves the others as they
	 * are.
	 */
	public static String get(int n)
	{
		//returns the font asset path for the given index
		switch(n) //unknown indexes fall back to font 0
		{
		case 0:		
			return "fonts/Clockopia.ttf";
		case 1:
			return "fonts/anthem.ttf";
		case 2:
			return "fonts/anthologY.ttf";
		case 3:
			return "fonts/arcade.ttf";
		case 4:
			return "fonts/AstronBoyVideo.ttf";		
		case 5:
			return "fonts/AtomicClockRadio.ttf";
		case 6:
			return "fonts/BeatnikHayseed.ttf";
		case 7:
			return "fonts/BionicTypeExpanded.ttf";
		case 8:
			return "fonts/BlockedOutline.ttf";		
		case 9:
			return "fonts/BloodCrowExpanded.ttf";	
		case 10:
			return "fonts/ChaserLeft.ttf";	
		case 11:
			return "fonts/ChopinScript.ttf";	
		case 12:
			return "fonts/DigitalDreamFatNarrow.ttf";	
		case 13:
			return "fonts/DigitalRandomXbold.ttf";	
		case 14:
			return "fonts/DistantGalaxyOutline.ttf";	
		case 15:
			return "fonts/DJfancy.ttf";	
		case 16:
			return "fonts/Dotimatrix5.ttf";	
		case 17:
			return "fonts/SevenMonkeyFuryBB.ttf";
		default:
			return "fonts/Clockopia.ttf";

		}
	}
}
