
9got=1,empty
8got,1
1Chest,You open the chest.,0
51000
P0
P2
N0
N10
;
empty:
1Chest,The chest is empty.,0
