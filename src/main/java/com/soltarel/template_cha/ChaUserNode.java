/*
 * Plain data record for one opponent row, filled and read within this package.
 */
package com.soltarel.template_cha;

public class ChaUserNode {	
	String email;
	String nick;
	int 	a_win;
	int 	a_lose;
	int 	a_total;
	int		p_win;
	int		p_lose;
	int		win_bonus;
	int		rank;
	String msg;
}
