( broken ( bug ( bugs ( (noun plural) ) ) ( bee ( () ) ) ) )
