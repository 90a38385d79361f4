// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions (what a suggestion provider returns; no tab completion is rebuilt).
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
