// Stand-in for the trust-badge library's RatingType (com.orange.essentials.otb.*, not served here): the app's
// content rating, by the youngest age it suits.
package com.orange.essentials.otb.model.type;

public enum RatingType {
    THREE(3);

    private final int age;

    RatingType(int age) {
        this.age = age;
    }

    public int getAge() {
        return age;
    }
}
