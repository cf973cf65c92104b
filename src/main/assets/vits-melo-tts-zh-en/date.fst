placeholder date.fst
