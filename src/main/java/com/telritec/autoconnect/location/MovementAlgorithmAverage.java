package com.telritec.autoconnect.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class MovementAlgorithmAverage extends MovementAlgorithm {

    public MovementAlgorithmAverage() {
        super();
    }

    /**
     * Window size: at most this many past locations feed the average, with the oldest dropped
     * first.
     */
    private static final int AVERAGE_COUNT = 10; //The # of elements in the moving weighted average
    private static final float ACCEPTABLE_DISTANCE = 2f; //If the distance between two points < 2m, treat them as overlapping. (*This might want to be dependent upon the one-sigma accuracy of the two points?*)
    private static final float MAX_ACCURACY_THRESHOLD = 200f; //The largest acceptable accuracy

    private List<Location> _locations = new ArrayList<>();
    private float _maxAccuracy = 0, _minAccuracy = 0;
    private long _maxTime = 0, _minTime = 0;

    @Override
    public void testLocation(Location location) throws Exception {
        // The first location has nothing to compare against, so it is always accepted and seeds
        // the window.
        if (_locations.size() == 0) {
            onAccepted(location);
            _locations.add(location);
        } else {
            // Extremes are reset on every call because the window changes between calls.
            _maxAccuracy = Float.MIN_VALUE;
            _minAccuracy = Float.MAX_VALUE;
            _maxTime = Long.MIN_VALUE;
            _minTime = Long.MAX_VALUE;

            // Once we have at least one point, we can calculate the weighted average.
            // First, lets find the max and min accuracies and times...
            for (Location l : _locations) {
                // Only locations that report an accuracy update the accuracy and time extremes;
                // the others get the maximum accuracy in getAccuracyWeight.
                if (l.hasAccuracy()) {
                    if (l.getAccuracy() > _maxAccuracy) {
                        _maxAccuracy = l.getAccuracy();
                    }
                    if (l.getAccuracy() < _minAccuracy) {
                        _minAccuracy = l.getAccuracy();
                    }

                    if (l.getTime() > _maxTime) {
                        _maxTime = l.getTime();
                    }
                    if (l.getTime() < _minTime) {
                        _minTime = l.getTime();
                    }
                }
            }

            // Sanity check in case a location did not have an accuracy value.  Use the largest acceptable accuracy.
            if (_maxAccuracy == Float.MIN_VALUE) {
                _maxAccuracy = MAX_ACCURACY_THRESHOLD;
            }
            if (_minAccuracy == Float.MAX_VALUE) {
                _minAccuracy = 0;
            }

            float accumulatedLat = 0, accumulatedLong = 0, accumulatedAcc = 0, accumulatedWeight = 0;

            // Each stored location's weight is its accuracy weight plus its time weight, each in
            // [0, 1], so the weight ranges from 0 to 2. The sums are normalised by the total
            // weight below.
            for (Location location1 : _locations) {
                float accuracyWeight = getAccuracyWeight(location1);
                float timeWeight = getTimeWeight(location1);
                float weight = accuracyWeight + timeWeight;

                accumulatedLat += (float) location1.getLatitude() * weight;
                accumulatedLong += (float) location1.getLongitude() * weight;
                accumulatedAcc += location1.getAccuracy() * weight;
                accumulatedWeight += weight;
            }

            accumulatedLat /= accumulatedWeight;
            accumulatedLong /= accumulatedWeight;
            accumulatedAcc /= accumulatedWeight;

            double testLat = location.getLatitude();
            double testLongitude = location.getLongitude();
            float testAcc = location.getAccuracy();

            // Compare the weighted average position with the proposed one
            double[] position = new double[]{accumulatedLat, accumulatedLong, accumulatedAcc};
            double[] proposedPosition = new double[]{testLat, testLongitude, testAcc};
            // The incoming location is compared against the average of the earlier locations only;
            // it is not part of that average.
            if (isMoving(position, proposedPosition)) {
                onAccepted(location);
            } else {
                onRejected(location);
            }

            // The location joins the window whatever the outcome. Index 0 is the oldest, so the
            // window stays at AVERAGE_COUNT entries.
            _locations.add(location);
            if (_locations.size() > AVERAGE_COUNT) {
                _locations.remove(0);
            }
        }
    }

    /**
     * Arrays hold {latitude, longitude, accuracy}. Points closer than ACCEPTABLE_DISTANCE count as
     * not moving. Accuracy circles that do not touch count as moving. Otherwise the location is
     * not moving only when one circle can lie inside the other.
     */
    protected boolean isMoving(double[] position, double[] proposedPosition) {
        double distance = getDistance(position, proposedPosition);
        double positionAcc = position[2];
        double proposedAcc = proposedPosition[2];
        boolean overlayDistance = distance < ACCEPTABLE_DISTANCE;
        boolean canBeSubcircle = distance < Math.abs(positionAcc - proposedAcc);
        if (overlayDistance) {
            return false;
        }
        // Sanity check
        if (distance > positionAcc + proposedAcc) {
            return true;
        }

        return !canBeSubcircle;
    }

    /**
     * The most accurate location (smallest radius) gets 1 and the least accurate gets 0. Example:
     * min 5, max 25, location 10 gives (20 - 5) / 20 = 0.75. It is 0 when all accuracies are
     * equal.
     */
    protected float getAccuracyWeight(Location location) {
        float locationAcc;
        if (!location.hasAccuracy()) {
            // Default to the max
            locationAcc = _maxAccuracy;
        } else {
            locationAcc = location.getAccuracy();
        }

        float accuracyWeight = _maxAccuracy - _minAccuracy;
        if (accuracyWeight != 0) {
            accuracyWeight = (accuracyWeight - (locationAcc - _minAccuracy)) / accuracyWeight;
        }

        return accuracyWeight;
    }

    /**
     * Linear in time across the window: the newest location gets 1 and the oldest gets 0. Example:
     * min 1000, max 3000, t 2500 gives 0.75. It is 1 when all times are equal, as with a single
     * stored location, so the total weight is never 0.
     */
    protected float getTimeWeight(Location location) {
        long t = location.getTime();
        long diffTime = _maxTime - _minTime;
        if (diffTime != 0) {
            return (float) (t - _minTime) / diffTime;
        } else {
            return 1;
        }
    }
}
