package unnamed;

/**
 * One pending or running item animation (advancedrecyclerview's ItemAnimationInfo).
 */
public abstract class AnimatorItemInfo {
}
