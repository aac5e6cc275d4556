
1Slime,The slime is defeated!,0
E
