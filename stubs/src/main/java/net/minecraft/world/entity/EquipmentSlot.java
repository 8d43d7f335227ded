// Stand-in for Minecraft (EquipmentSlot): the slot an item sits in.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND }
