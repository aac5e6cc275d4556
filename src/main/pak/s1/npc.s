
1Villager,Hello traveller. Let me heal your wounds.,0
V
