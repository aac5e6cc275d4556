
DSlime
