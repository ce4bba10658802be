/*
 * Three difficulty levels, declared from Beginner through Advanced.
 */
package com.torrania.cardgame.service.offline;

public enum DifficultyLevel { Beginner, Intermediate, Advanced}
