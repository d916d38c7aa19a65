package fr.brarivan.perseus.server.common.auth;

/**
 * Names the friend server that asks for authentication: its key and its display name.
 */
public record FriendDescriptor(String key, String name) {
}
