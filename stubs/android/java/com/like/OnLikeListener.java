// Stand-in for the like button library (not served here): listener for LikeButton state changes.
package com.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
