/*
 * Base for key generators: it holds the KeyGenerationParameters a generator works from and a fixed
 * table of 99 key strings, indexed 0 to 98. That is exactly the range Random.nextInt(99) yields in
 * MetaDataImpl and two decimal digits can carry, so an index written as 00 to 98 always names an
 * entry. Nothing in this class reads either field; both are reachable through protected access
 * from subclasses and same-package code.
 */
package com.mivanor.wisepad.sdk.manager.generators;

import com.mivanor.wisepad.sdk.manager.params.KeyGenerationParameters;

/**
 * An entry is picked by its position in the table, so inserting, removing or reordering entries
 * changes which key each stored index selects. All entries are printable ASCII, so their byte form
 * has the same length as their text in any ASCII-based charset.
 */
public class BasicKeyGenerator
{
    /**
     * No constructor or method in this class assigns it, so it stays null until a subclass or
     * same-package code sets it.
     */
    protected KeyGenerationParameters params;

    // the DESede keys (24 bytes each) that wrap the per-message key; the gateway holds the same table
    protected String key[] = {
        "U^kb$1RPEK-~R#PaZmU0wJkK", "oP^*@c^6u$Kf%gfkbrbk5w%o", "YTpWxm5IOstGLEvgj9KSACqq",
        "zwm^fuH+w=~DvRlPaRgbG&x-", "D-4$OyjrcxpQH*e9~WMGejmb", "_Hs%6aSdwWOljrWbN-OWnMnh",
        "kYWT*rYwM6cmEa2zm7k=+-ng", "=C1DK?IAoB*Xzm^0U%HFraC+", "*@8~Xb~2QNsO2KPH**eLQ@xd",
        "p7BwzwW7VQVJ_sTCzwF3SZ=~", "rS@TiiD#bgQ9ZOnKB8r?X&id", "^8q?h$ey9#Pv9Icg8eUh0^7g",
        "YSyIwF6WdzKqmggLJcsWr?Hf", "J~I9K2LWAaxqjCkE2lWyWaDF", "7xanmwiQogLFC3ME61#L3Ho=",
        "3t%r?xB0Szd071+*wWK0&CBK", "MxZTp5MO^V_lVvX7H&~Zvjn7", "xuG3Jcr=kzT@9Y@i+YIHoKug",
        "OPof+~GurxU~Bd?dH2MQK=nw", "nY7Kk@z3LTVkTTu4#oCPN24K", "t6lvNOnyq~8W5~mFTzcP?~xO",
        "E=CD=tskAH%U*0~~ZC25iIdQ", "94nVh0-mo=76pSweXnw+4NGr", "vg74o5R?-Tv0XmZ6Sv$3G#FV",
        "6P@~DNj%XD37Cm-mYggNgQZr", "B8DD6Oe1jqeZth2rf=nUvLB4", "i1YO_C~_3tty6#Z~_W0dJIkl",
        "RBg#UD0fsR-orZjHfEZr1NZl", "6kE-28bGz~u*9x8Yz=OgPg*b", "J#m__KH9WrpEgjVlM24Pf+zW",
        "*-fFu%FBO3IiHJ1LnoJ22xML", "?Uewauy*&rf8jdsfgeUSe2z~", "?xJ3Z~0ZO1fqzN9www7Bh^-5",
        "AMOa%tVWm-K6h8U7&K*C30VW", "XM@C^CRSli6rGXSy?8GI6_Wy", "-NwW?YpfpF+qonx?n7tT9+2J",
        "dQ#kO&Uu2eVZGS0hb%~$iQzW", "#Z3vvLXhLH3k-@c324e^JVo@", "G*q+asqDvWWUZ1L8kJC^XW0@",
        "5SvHhOutCrj7wX1G6Ky2QYU0", "9&isD*nKD4%gI+_1Aon+%-G@", "TVeIghw3nhv*100xnqtp+XAW",
        "~u$goCJug~lq&3YqL6DTOf8-", "bKs%b4o5KE$~Pyj#UCoD+~uv", "ZGMh&l?gqJY+yEpQCyAl%u4A",
        "j*X6=l3Noct43?F3oyVMKgO=", "4s6VVgib2R18O2CKm-Opn78G", "_9#zA*PNPQZsfSCfyo^@~Ra2",
        "WOCQ#t7wVQiMn7GcR2J1qcCF", "X4X9CX4uIMdT@b7*niAq7Zly", "OUKZz?ohz1a=HbZYI8fyO#M@",
        "BrcW~V7ZeE4d##vL^paQOvT8", "~g*3$EEj6$zayRk5VtsSD1pu", "4HOHgtEQolBh3FUM$J0+@h3P",
        "hrj^tFyDO$dh454NRp$~3krk", "=U2kV1A=ovg#Qz%Skute2hEf", "NmBEAv=wHm%3dVs3bmuA?q&0",
        "@y*MdLG5Awe~7g_NG~B=8Yz4", "VDS0NxtVynq?fqsi=8M~hU4#", "GhUUaP#%iCFCyE%NqxF7BR&S",
        "PEyEMT1UoOP3GAth2WmpwB~h", "fF6uJfRGL-*WZoT~BULfUVc5", "m73g8tKmJMz#ulAfHOgLh5hv",
        "7yG9bGC-mkx&vin119dxr^5q", "pGPF#647Xyp1ouP_c3x4i_?w", "qX9iV??ucgC4@AZrQ+VoXz?T",
        "Z7~u_rX0SDt2Z9QPe#Zpun8k", "1vm*bF3nM_mk4yxn45qFb+_N", "OW*T#%b7DGINBG*BL03952Fg",
        "r~rAII&XBs_CpMdSrKITR?z1", "pY90HYmG3Hf&dc9$CXP36f_J", "BLvvF@h~Oz*ao#d#aO+U~1pw",
        "rpZ5n^JrzJ*Sf9yeka=4Y5_z", "m0=C%9uMx37U9s6sJ5A5@BaL", "OK8VnLGXokHIg&yo1K=J^IA6",
        "xrkbFe26SePKtv+Y9bz?khYH", "3ib4DNeY9Ga*yf&CCaVxofnb", "FoX%7O8T$apLf-@xAY7-RyVo",
        "QH_bztx=Q@n=vH8C=$S+@g1d", "LzZ?F57mi~S#P41yk=SHt^Li", "x#3AveQH9D*aYkzIFtr2B+eS",
        "2Y#3O41ds5ujqwui#^K0t%-7", "bvC0f&3A4Z+@hcOh6#?Wb*^j", "A2WZ6Upw^vc3u13pXIZO2gs_",
        "hx8Y%T?0CtH2VLUX^-G6JZ%Z", "hBFqu4xqQGIR0vZeh&N-H=S0", "DK2MnRgcAgEEKNTM1NkodSiz",
        "adj0pM%~O?O&j_xTWsnLlCUb", "VfWxY*z~SUzzEzBPon-bD~_A", "PGF=VK-&BgS2O8?Vs_~IgFYX",
        "EM2QIv%9=#glPIiRpvEc_BQQ", "NT%5kl=kDm3^$8op7MYq?B1A", "s5uUW#zOFZedvPuw4pD?+m6&",
        "cA93OuG87OT2Pe421CMe@H4B", "kCVZmkZBU*rs9Lf+ypRBHsRQ", "DQY+?R2a$PGbS~zn$SL=OFcy",
        "Te9$eiJFcg~p=o8FH-efHeAd", "tFzgFkR=MO8rjpp6hcNNh@H@", "~dGw+Q66p-e$412KUxx$OiSN"
    };
}
