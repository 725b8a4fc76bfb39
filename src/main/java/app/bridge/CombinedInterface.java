/*
 * Joins BridgeInterface and SharedInterface into one type that adds no members of its own.
 */
package app.bridge;

import app.shared.SharedInterface;

public interface CombinedInterface extends BridgeInterface, SharedInterface {

}
