
9shop=1,equip
9shop=2,sms
9shop=3,smsgear
8shop,1
G1,0
;
equip:
8shop,2
G2,6
;
sms:
8shop,3
G3,0
;
smsgear:
8shop,0
G4,0
