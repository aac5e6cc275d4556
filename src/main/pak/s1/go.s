
3/m.map,/t.png
05,12
<npc,d,2,6
<mon,l,9,5
L1,/npc.s
L2,/mon.s
K2,/win.s
C1,false
C2,false
\2,0
I
