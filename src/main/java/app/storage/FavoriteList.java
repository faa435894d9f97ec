package app.storage;

/**
 * The favourites storage lists; held apart from the history list but of the same kind.
 */
public final class FavoriteList extends RecordList {
}
