/* Stand-in for the cocos2d and cocosdenshion engine libraries: Application loads them, and the
 * Java layer calls nothing in them. */
