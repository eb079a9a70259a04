/*
 * Records source objects in a static 64-slot array and answers identity-based membership checks.
 * addSource fills the first empty slot, allows duplicates and silently drops the source once all
 * slots are taken.
 */
package edu.garsalio.ric.mango;

public class KeyEventManager {

	private static Object[] obs = new Object[64];		
	
	public static void addSource(Object aSource) {
		
		for(int ctr = 0; ctr < obs.length; ctr++){
			
			if(obs[ctr] == null){				
				obs[ctr] = aSource;
				break;
			}
		}		
	}
	
	public static boolean hasSource(Object aSource ){

		if(aSource == null)
			return false;
		
		for(int ctr = 0; ctr < obs.length; ctr++){			
			
			if(obs[ctr] != null && obs[ctr] == aSource)
				return true;
		}
		
		return false;
	}
	
	
}
